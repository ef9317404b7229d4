/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

/** Answers what a user may do; a null user is anonymous. */
public interface PermissionManager {
    boolean isConfluenceAdministrator(ConfluenceUser user);

    boolean isSystemAdministrator(ConfluenceUser user);

    boolean hasPermission(User user, Permission permission, Object target);

    boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate);
}
