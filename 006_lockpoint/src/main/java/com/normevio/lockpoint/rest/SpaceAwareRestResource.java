/*
 * Turns a space key into a Space and guards it by the admin rights of the user bound to the
 * current thread. Any failure becomes a WebApplicationException that carries a JSON RestResult, so
 * subclasses call the verify helpers and go on without checking return values. An unknown space
 * gives 400, and a failed admin check gives 403. The read/write variants differ only in the error
 * title, chosen through RestUtil.getErrorTitle.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.rest.transport.RestResult;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.util.LockpointUtil;

import java.io.Serializable;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

// Base for REST resources that look up a space and check permissions on it
public abstract class SpaceAwareRestResource {

    private final LockpointUtil lockpointUtil;
    private final LockpointSpaceService lockpointSpaceService;
    private final I18nResolver i18nResolver;

    private final LockpointConfluencePermissionService lockpointConfluencePermissionService;

    /**
     * Package-private, so subclasses must live in this package.
     */
    SpaceAwareRestResource(
            final LockpointUtil lockpointUtil,
            final LockpointSpaceService lockpointSpaceService,
            final I18nResolver resolver,
            LockpointConfluencePermissionService lockpointConfluencePermissionService) {
        this.lockpointUtil = lockpointUtil;
        this.lockpointSpaceService = lockpointSpaceService;
        this.i18nResolver = resolver;
        this.lockpointConfluencePermissionService = lockpointConfluencePermissionService;
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    /**
     * Builds the same 403 body that RestUtil.throwNoAccessError produces, but constructs it
     * inline.
     */
    private void verifyLockpointAdminPermissions(final Space space, final boolean isForWrite) {
        if (!isLockpointAdmin(space)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity(new RestResult(
                            RestUtil.getErrorTitle(i18nResolver, isForWrite),
                            i18nResolver.getText("com.obrono.plugins.lockpoint.noPermissionForAction"))).build());
        }
    }

    void verifyLockpointAdminPermissionsForReading(final Space space) {
        verifyLockpointAdminPermissions(space, false);
    }

    void verifyLockpointAdminPermissionsForWriting(final Space space) {
        verifyLockpointAdminPermissions(space, true);
    }

    /**
     * Delegates the 403 response to RestUtil, which always throws, so this method returns normally
     * only when the check passes.
     */
    private void verifySpaceAdminPermissions(final Space space, final boolean isForWrite) {
        if (!isSpaceAdmin(space)) {
            RestUtil.throwNoAccessError(i18nResolver, isForWrite);
        }
    }

    void verifySpaceAdminPermissionsForReading(final Space space) {
        verifySpaceAdminPermissions(space, false);
    }

    void verifySpaceAdminPermissionsForWriting(final Space space) {
        verifySpaceAdminPermissions(space, true);
    }

    /**
     * The space key is passed as a message argument, so the error text names the key that could
     * not be found.
     */
    private Response badSpaceResponse(final String spaceKey, final boolean isForWrite) {
        return Response.status(Response.Status.BAD_REQUEST).entity(new RestResult(
                    RestUtil.getErrorTitle(i18nResolver, isForWrite),
                    i18nResolver.getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.spaceNotFound", new Serializable[]{spaceKey}))).build();
    }

    /**
     * A null result from getSpaceByKey is the only failure case here. A non-null return is always
     * a found space.
     */
    private Space verifySpace(final String spaceKey, final boolean isForWrite) {
        final Space space = lockpointSpaceService.getSpaceByKey(spaceKey);
        if (space == null) {
            throw new WebApplicationException(badSpaceResponse(spaceKey, isForWrite));
        }

        return space;
    }

    Space verifySpaceForReading(final String spaceKey) {
        return verifySpace(spaceKey, false);
    }

    Space verifySpaceForWriting(final String spaceKey) {
        return verifySpace(spaceKey, true);
    }

    /**
     * @return true if the current user is a Lockpoint administrator for the space.
     * 
     * (via lockpointUtil)
     */
    public boolean isLockpointAdmin(final Space space) {
        // Whether the user counts as a Lockpoint administrator is decided by LockpointUtil, not by
        // Confluence's own space permissions.
        return lockpointUtil.isLockpointAdministrator(
            AuthenticatedUserThreadLocal.get(),
            space);
    }

    /**
     * Space admin here means holding the ADMINISTER permission on the space, checked through the
     * plugin's permission service for the current user.
     */
    public boolean isSpaceAdmin(Space space) {
        return lockpointConfluencePermissionService.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space);
    }

    public LockpointUtil getLockpointUtil()
    {
        return this.lockpointUtil;
    }
}
