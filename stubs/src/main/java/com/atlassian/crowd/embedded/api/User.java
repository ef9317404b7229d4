/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.embedded.api;

/** A user found in the directory: its user name and display name. */
public interface User {
    String getName();

    String getDisplayName();
}
