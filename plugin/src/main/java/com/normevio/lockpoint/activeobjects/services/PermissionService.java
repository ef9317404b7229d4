/*
 * Turns the stored Permission records for a space and action into their string values. It also
 * passes a whole list of values to PermissionDao to store for that space and action.
 */
package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.activeobjects.daos.PermissionDao;
import com.normevio.lockpoint.activeobjects.models.Permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class PermissionService
{
    private final ActiveObjects activeObjects;
    private final PermissionDao permissionDao;

    @Inject
    public PermissionService(@ComponentImport ActiveObjects activeObjects, PermissionDao permissionDao)
    {
        this.activeObjects = activeObjects;
        this.permissionDao = permissionDao;
    }

    public List<String> getPermissionsForSpace(Space space, String checkForAction)
    {
        // Values keep the order of the array from PermissionDao, and duplicate values are not
        // removed.
        return Arrays.stream(permissionDao.get(activeObjects, space, checkForAction))
                .map(Permission::getValue)
                .collect(Collectors.toList());
    }

    public void setPermissionsForSpace(Space space, String action, List<String> permissions)
    {
        // The list is handed over unchanged, and how it relates to existing entries depends on
        // PermissionDao.save.
        permissionDao.save(activeObjects, space, action, permissions);
    }
}
