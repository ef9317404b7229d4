/*
 * Serializable holder for a user name set once at construction; no setter changes it.
 */
package com.normevio.lockpoint.webdav;

import java.io.Serializable;

public class FilterSession implements Serializable
{
    private String userName;

    public FilterSession(String userName)
    {
        this.userName = userName;
    }

    public final String getUserName()
    {
        return userName;
    }
}
