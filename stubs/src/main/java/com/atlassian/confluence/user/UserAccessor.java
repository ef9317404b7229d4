/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import java.util.List;

/** Finds users and their groups. */
public interface UserAccessor {
    /** Null when no user has the name. */
    ConfluenceUser getUserByName(String name);

    List<String> getGroupNames(ConfluenceUser user);

    /** Null when no user has the key. */
    ConfluenceUser getExistingUserByKey(UserKey key);

    /** A deactivated user keeps the account but may not log in. */
    boolean isDeactivated(User user);
}
