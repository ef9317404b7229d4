/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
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

    /** Null when no group has the name. */
    Group getGroup(String name);

    ProfilePictureInfo getUserProfilePicture(User user);

    /** The preferences of the user, or the defaults for a null (anonymous) user. */
    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
