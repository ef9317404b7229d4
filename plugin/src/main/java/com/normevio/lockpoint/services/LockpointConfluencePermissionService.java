/*
 * Injectable pass-through to Confluence's PermissionManager, giving the plugin administrator
 * checks, create checks and generic permission checks on a user. Every method forwards its
 * arguments unchanged and returns the manager's answer.
 */
package com.normevio.lockpoint.services;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.stereotype.Component;

@Component
public class LockpointConfluencePermissionService {
    private PermissionManager permissionManager;

    @Inject
    public LockpointConfluencePermissionService(@ComponentImport PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public boolean isConfluenceAdministrator(final ConfluenceUser user) {
        return permissionManager.isConfluenceAdministrator(user);
    }

    public boolean isSystemAdministrator(final ConfluenceUser user) {
        return permissionManager.isSystemAdministrator(user);
    }

    public boolean hasCreatePermission(final ConfluenceUser user, final Object entity, final Class<?> entityClass) {
        return permissionManager.hasCreatePermission(user, entity, entityClass);
    }

    /**
     * Checks a permission on one object instance; user and entity are declared nullable and
     * forwarded as given.
     */
    public boolean hasPermission(@Nullable final ConfluenceUser user, final Permission permission, @Nullable final Object entity) {
        return permissionManager.hasPermission(user, permission, entity);
    }

    /**
     * Class-based overload for checks against a kind of entity rather than an instance; a call
     * that passes a Class selects this overload.
     */
    public boolean hasPermission(@Nullable final ConfluenceUser user, final Permission permission, final Class entityClass) {
        return permissionManager.hasPermission(user, permission, entityClass);
    }
}
