/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

/** Answers what a user may do; a null user is anonymous. */
public interface PermissionManager {
    boolean isConfluenceAdministrator(ConfluenceUser user);

    boolean isSystemAdministrator(ConfluenceUser user);

    boolean hasPermission(ConfluenceUser user, Permission permission, Object target);

    boolean hasCreatePermission(ConfluenceUser user, Object container, Class<?> typeToCreate);
}
