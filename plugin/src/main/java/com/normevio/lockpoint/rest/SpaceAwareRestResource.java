/*
 * Provides the space resolution and permission checks shared by the space REST resources. Each
 * check aborts the request by throwing WebApplicationException with a RestResult error body
 * instead of returning a status. The write flag only chooses the error title through
 * RestUtil.getErrorTitle; reading and writing checks test the same rights. Callers resolve the
 * space first, since every permission check needs a Space.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.rest.transport.RestResult;
import com.normevio.lockpoint.util.LockpointUtil;

import java.io.Serializable;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public abstract class SpaceAwareRestResource
{
    private LockpointUtil lockpointUtil;
    private SpaceManager spaceManager;
    private I18nResolver i18nResolver;
    private PermissionManager permissionManager;

    /**
     * The constructor is package-private, so subclasses must live in this package.
     */
    SpaceAwareRestResource(LockpointUtil lockpointUtil, SpaceManager spaceManager, I18nResolver i18nResolver, final PermissionManager permissionManager) {
        this.lockpointUtil = lockpointUtil;
        this.spaceManager = spaceManager;
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    /**
     * Builds its own 403 response with the noPermissionForAction message, while the space admin
     * check below delegates to RestUtil.throwNoAccessError.
     */
    private void verifyLockpointAdminPermissions(Space space, boolean write) {
        if (!isLockpointAdmin(space)) {
            Response resp = Response.status(Response.Status.FORBIDDEN).entity(new RestResult(RestUtil.getErrorTitle(i18nResolver, write), i18nResolver.getText("com.obrono.plugins.lockpoint.noPermissionForAction"))).build();
            throw new WebApplicationException(resp);
        }
    }

    void verifyLockpointAdminPermissionsForReading(Space space) {
        verifyLockpointAdminPermissions(space, false);
    }

    void verifyLockpointAdminPermissionsForWriting(Space space) {
        verifyLockpointAdminPermissions(space, true);
    }

    private void verifySpaceAdminPermissions(Space space, boolean write) {
        if (!isSpaceAdmin(space)) {
            RestUtil.throwNoAccessError(i18nResolver, write);
        }
    }

    void verifySpaceAdminPermissionsForReading(Space space) {
        verifySpaceAdminPermissions(space, false);
    }

    void verifySpaceAdminPermissionsForWriting(Space space) {
        verifySpaceAdminPermissions(space, true);
    }

    /**
     * An unknown key is reported as 400 rather than 404, and the key is passed as the message
     * argument.
     */
    private Response badSpaceResponse(String spaceKey, boolean write) {
        return Response.status(Response.Status.BAD_REQUEST).entity(
                new RestResult(RestUtil.getErrorTitle(i18nResolver, write),
                        i18nResolver.getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.spaceNotFound", new Serializable[]{spaceKey})))
                .build();
    }

    private Space verifySpace(String spaceKey, boolean write) {
        Space s = spaceManager.getSpace(spaceKey);
        // Because a missing space throws here, the ForReading and ForWriting variants never return
        // null.
        if (s == null) {
            throw new WebApplicationException(
                    badSpaceResponse(spaceKey, write)
            );
        } else {
            return s;
        }
    }

    Space verifySpaceForReading(String spaceKey) {
        return verifySpace(spaceKey, false);
    }

    Space verifySpaceForWriting(String spaceKey) {
        return verifySpace(spaceKey, true);
    }

    /**
     * Both admin checks evaluate the user bound to the current request thread.
     */
    public boolean isLockpointAdmin(Space s) {
        return lockpointUtil.isLockpointAdministrator(AuthenticatedUserThreadLocal.get(), s);
    }

    /**
     * Space admin means holding Permission.ADMINISTER on this space.
     */
    public boolean isSpaceAdmin(Space s) { return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, s); }

    public LockpointUtil getLockpointUtil() {
        return lockpointUtil;
    }
}
