/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** A user of the host. */
public interface ConfluenceUser {
    UserKey getKey();

    String getFullName();

    String getEmail();
}
