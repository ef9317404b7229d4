/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.user;

/** A group of users, known by its name. */
public interface Group {
    String getName();
}
