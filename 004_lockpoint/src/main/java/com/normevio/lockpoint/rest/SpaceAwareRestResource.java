/*
 * Abstract base for REST resources that turns a space key into a Space and checks the current
 * user's rights on it before a subclass acts. Each check that fails throws a
 * WebApplicationException carrying a ready-made error response, so JAX-RS sends that response and
 * the subclass code after the check never runs. The permission checks take a Space, which
 * verifySpaceForReading or verifySpaceForWriting supplies and which is never null. The reading and
 * writing variants differ only in the flag passed to RestUtil.getErrorTitle, which picks the title
 * of the error message.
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

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/*
Ensures that certain checks are done before allowing access to underlying resource.
 */
public abstract class SpaceAwareRestResource
{
    /**
     * All four collaborators are set once by the constructor and shared by every check in this
     * class.
     */
    private final LockpointUtil lockpointUtil;
    private final LockpointSpaceService lockpointSpaceService;
    private final I18nResolver i18nResolver;
    private final LockpointConfluencePermissionService lockpointConfluencePermissionService;

    /**
     * The constructor is package-private, so subclasses must live in this same package.
     */
    SpaceAwareRestResource(LockpointUtil lockpointUtil, LockpointSpaceService lockpointSpaceService, I18nResolver i18nResolver, LockpointConfluencePermissionService lockpointConfluencePermissionService)
    {
        this.lockpointUtil = lockpointUtil;
        this.lockpointSpaceService = lockpointSpaceService;
        this.i18nResolver = i18nResolver;
        this.lockpointConfluencePermissionService = lockpointConfluencePermissionService;
    }

    public I18nResolver getI18nResolver()
    {
        return i18nResolver;
    }

    // LOCKPOINT ADMIN
    private void verifyLockpointAdminPermissions(Space space, boolean writing)
    {
        // Verify
        if (!isLockpointAdmin(space))
        {
            // Answers 403 FORBIDDEN with a RestResult holding the read or write title and a
            // localized no-permission description.
            throw new WebApplicationException(
                Response.status(Response.Status.FORBIDDEN).entity(
                    new RestResult(
                        RestUtil.getErrorTitle(i18nResolver, writing),
                        i18nResolver.getText("com.obrono.plugins.lockpoint.noPermissionForAction")
                    )
                ).build()
            );
        }
    }

    /**
     * Passes false, so the error title is the one for reading.
     */
    void verifyLockpointAdminPermissionsForReading(Space space)
    {
        verifyLockpointAdminPermissions(space, false);
    }

    void verifyLockpointAdminPermissionsForWriting(Space space)
    {
        verifyLockpointAdminPermissions(space, true);
    }

    // SPACE ADMIN
    private void verifySpaceAdminPermissions(Space space, boolean writing)
    {
        // Verify
        if (!isSpaceAdmin(space))
        {
            // Unlike the Lockpoint admin check, this one hands the error response and throw to
            // RestUtil.throwNoAccessError.
            RestUtil.throwNoAccessError(i18nResolver, writing);
        }
    }

    void verifySpaceAdminPermissionsForReading(Space space)
    {
        verifySpaceAdminPermissions(space, false);
    }

    void verifySpaceAdminPermissionsForWriting(Space space)
    {
        verifySpaceAdminPermissions(space, true);
    }

    // BAD SPACE
    private Response badSpaceResponse(String spaceKey, boolean writing)
    {
        // Answers 400 BAD_REQUEST, and the space key is passed as an argument to the localized
        // space-not-found text.
        return Response.status(Response.Status.BAD_REQUEST).entity(
            new RestResult(RestUtil.getErrorTitle(i18nResolver, writing),
                i18nResolver.getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.spaceNotFound", spaceKey))
        ).build();
    }

    // SPACE
    private Space verifySpace(String spaceKey, boolean writing)
    {
        Space space = lockpointSpaceService.getSpaceByKey(spaceKey);
        // A null lookup means no space exists for the key, so the request is stopped before any
        // permission check can get a null Space.
        if (space == null)
        {
            throw new WebApplicationException(badSpaceResponse(spaceKey, writing));
        }
        return space;
    }

    Space verifySpaceForReading(String spaceKey)
    {
        return verifySpace(spaceKey, false);
    }

    Space verifySpaceForWriting(String spaceKey)
    {
        return verifySpace(spaceKey, true);
    }

    public boolean isLockpointAdmin(Space space)
    {
        // The user is the authenticated user bound to the current request thread.
        return lockpointUtil.isLockpointAdministrator(AuthenticatedUserThreadLocal.get(), space);
    }

    public boolean isSpaceAdmin(Space space)
    {
        // Space admin means holding Confluence's ADMINISTER permission on this particular space.
        return lockpointConfluencePermissionService.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space);
    }

    public LockpointUtil getLockpointUtil()
    {
        return lockpointUtil;
    }
}
