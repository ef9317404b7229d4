/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.user;

/** A user account: its name and email address. */
public interface User {
    String getName();

    String getEmail();
}
