/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/** A user of the host. */
public interface ConfluenceUser extends User {
    UserKey getKey();

    String getFullName();
}
