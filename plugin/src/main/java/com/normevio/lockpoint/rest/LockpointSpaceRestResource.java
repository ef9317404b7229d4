/*
 * Serves the REST endpoints under /space/{spaceKey} that read and change one space's Lockpoint
 * settings: the permitted users and groups, activation, timeouts and email templates, plus a list
 * of locked attachments. Every handler first resolves the space and then checks the caller's
 * rights through the inherited verify helpers. Those helpers end the request by throwing
 * WebApplicationException (400 for an unknown key, 403 for missing rights), so nothing after them
 * runs on failure. Each PUT writes through PermissionService or SpaceAttributesManager, reads the
 * stored state back and returns it with a localized success message in a RestResultWithPayload.
 * Users are stored as keys and groups as names, and both are turned back into
 * EntityPermissionTransport on the way out.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.NameComparator;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.rest.transport.AttachmentTransport;
import com.normevio.lockpoint.rest.transport.EntityPermissionTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.rest.transport.SpaceActivateTransport;
import com.normevio.lockpoint.rest.transport.SpaceActivationTransport;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/space")
@Consumes({"application/json"})
@Produces({"application/json"})
public class LockpointSpaceRestResource extends SpaceAwareRestResource
{
    private static final Logger log = LoggerFactory.getLogger(LockpointSpaceRestResource.class);

    private final PermissionService permissionService;
    private final LocaleManager localeManager;
    private final FormatSettingsManager formatSettingsManager;
    private final UserAccessor userAccessor;
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockpointGlobalSettingsManager globalSettingsManager;
    private final LockService lockService;
    private final LockHelper lockHelper;

    // The space manager, i18n resolver and permission manager go only to the base class, which
    // keeps them; the rest are held here for the handlers.
    @Inject
    public LockpointSpaceRestResource(PermissionService permissionService, final @ComponentImport SpaceManager spaceManager, final @ComponentImport UserAccessor userAccessor, final @ComponentImport I18nResolver i18nResolver, final @ComponentImport FormatSettingsManager formatSettingsManager, final @ComponentImport LocaleManager localeManager, final @ComponentImport PermissionManager permissionManager, final LockpointUtil lockpointUtil, SpaceAttributesManager spaceAttributesManager, final LockpointGlobalSettingsManager globalSettingsManager, LockHelper lockHelper, LockService lockService) {
        super(lockpointUtil, spaceManager, i18nResolver, permissionManager);
        this.permissionService = permissionService;
        this.userAccessor = userAccessor;
        this.spaceAttributesManager = spaceAttributesManager;
        this.globalSettingsManager = globalSettingsManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.lockHelper = lockHelper;
        this.lockService = lockService;
    }

    @GET
    @Path("/{spaceKey}/permissions/user")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getUserPermissions(@PathParam("spaceKey") String spaceKey)
    {
        // Answers 200 with the list; an unknown space or a caller who is not space admin never
        // gets here, because the helper throws first.
        List<EntityPermissionTransport> permissions = getUserPermissionsTransport(spaceKey);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(permissions)).build();
    }

    // Resolves a stored user key to the username, full name and avatar URI. It returns null when
    // no user exists for the key any more, so callers must filter nulls out.
    private EntityPermissionTransport userKeyToEntityPermissionTransport(String userKey) {
        final ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(userKey));
        if (user == null) {
            return null;
        } else {
            String avatarUrl = userAccessor.getUserProfilePicture(user).getUriReference();
            return new EntityPermissionTransport(user.getName(), user.getFullName(), avatarUrl);
        }
    }

    private List<EntityPermissionTransport> getUserPermissionsTransport(String spaceKey) {
        final Space space = verifySpaceForReading(spaceKey);
        // Reading the permitted users requires space admin rights, not Lockpoint admin rights.
        verifySpaceAdminPermissionsForReading(space);
        
        // Entries whose user no longer resolves are dropped, so the response can list fewer users
        // than are stored.
        return permissionService.getPermissionsForSpace(space, "user")
                        .stream()
                        .map(this::userKeyToEntityPermissionTransport)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
    }

    @PUT
    @Path("/{spaceKey}/permissions/user")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response putUserPermissions(@PathParam("spaceKey") String spaceKey, EntityPermissionTransport[] users)
    {
        // Both checks run before the body is used, so an unknown space or a non-admin caller
        // changes nothing.
        final Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // Incoming entries carry usernames. Names with no existing user are dropped without an
        // error, and the rest become user keys, the form getUserPermissionsTransport reads back.
        // For example, ["alice", "nobody"] where only alice exists passes one key.
        List<String> userKeys = Arrays.stream(users)
                .filter(this::isValidUser)
                .map(this::convertEntityPermissionToKeys)
                .collect(Collectors.toList());
        permissionService.setPermissionsForSpace(space, "user", userKeys);
        String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.usersupdated");
        // The response is rebuilt from storage through getUserPermissionsTransport, which repeats
        // the space and admin checks.
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(getUserPermissionsTransport(spaceKey), successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/permissions/group")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getGroupPermissions(@PathParam("spaceKey") String spaceKey)
    {
        List<EntityPermissionTransport> permissions = getGroupPermissionsTransport(spaceKey);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(permissions)).build();
    }

    // Groups have no separate display name or avatar, so the name fills both name fields and the
    // avatar is null. Unknown groups yield null for the caller to filter.
    private EntityPermissionTransport groupNameToEntityPermissionTransport(String groupName) {
        final Group group = userAccessor.getGroup(groupName);
        if (group == null) {
            return null;
        } else {
            return new EntityPermissionTransport(group.getName(), group.getName(), null);
        }
    }

    private List<EntityPermissionTransport> getGroupPermissionsTransport(String spaceKey) {
        final Space space = verifySpaceForReading(spaceKey);
        // Like users, reading groups needs space admin rights.
        verifySpaceAdminPermissionsForReading(space);

        return permissionService.getPermissionsForSpace(space, "group")
                .stream()
                .map(this::groupNameToEntityPermissionTransport)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @PUT
    @Path("/{spaceKey}/permissions/group")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response putGroupPermissions(@PathParam("spaceKey") String spaceKey, EntityPermissionTransport[] groups)
    {
        final Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // Unlike the user path, names are trimmed before validation. So " devs " is stored as
        // "devs", and a blank or null name is rejected by isValidGroup.
        List<String> groupNames = Arrays.stream(groups)
                .map(this::entityToString)
                .filter(this::isValidGroup)
                .collect(Collectors.toList());
        permissionService.setPermissionsForSpace(space, "group", groupNames);
        String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.groupsupdated");
        // The returned list is re-read from storage, so it shows only groups that still resolve.
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(getGroupPermissionsTransport(spaceKey), successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/active")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getSpaceActivation(@PathParam("spaceKey") String spaceKey)
    {
        SpaceActivationTransport transport = getSpaceActivationTransport(spaceKey);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(transport)).build();
    }

    // Reading activation requires Lockpoint admin rights, while putSpaceActivation checks space
    // admin rights. Because that PUT also builds its response here, its reply additionally needs
    // Lockpoint admin rights, checked after the write.
    private SpaceActivationTransport getSpaceActivationTransport(String spaceKey) {
        final Space space = verifySpaceForReading(spaceKey);
        verifyLockpointAdminPermissionsForReading(space);

        // Three values are sent side by side: the space's own setting (boxed Boolean), the global
        // default and the effective state computed by isLockpointEnabledInSpace.
        Boolean enabledInSpace = spaceAttributesManager.getLockpointEnabled(space);
        boolean enabledByDefault = spaceAttributesManager.getDefaultLockpointEnabled();
        boolean currentlyEnabled = spaceAttributesManager.isLockpointEnabledInSpace(space);
        // The caller's two admin flags are included alongside the settings.
        return new SpaceActivationTransport(enabledInSpace, enabledByDefault, currentlyEnabled, isLockpointAdmin(space), isSpaceAdmin(space));
    }

    @PUT
    @Path("/{spaceKey}/active")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response putSpaceActivation(@PathParam("spaceKey") String spaceKey, SpaceActivateTransport activationTransport)
    {
        final Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // Only the activeInSpace field of the request is used.
        spaceAttributesManager.setLockpointEnabled(space, activationTransport.getActiveInSpace());
        String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.activationupdated");
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(getSpaceActivationTransport(spaceKey), successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/timeouts")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getSpaceTimeouts(@PathParam("spaceKey") String spaceKey)
    {
        final Space space = verifySpaceForReading(spaceKey);
        verifySpaceAdminPermissionsForReading(space);

        // The timeouts come straight from the manager as a transport object, with no conversion
        // here.
        final SpaceTimeoutsTransport timeouts = spaceAttributesManager.getTimeoutsForSpace(space);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(timeouts)).build();
    }

    @PUT
    @Path("/{spaceKey}/timeouts")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response setSpaceTimeouts(@PathParam("spaceKey") String spaceKey, SpaceTimeoutsTransport timeoutsIn) {
        final Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // The response carries the values read back after this write, not the request body.
        spaceAttributesManager.setTimeoutsForSpace(space, timeoutsIn);

        String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.edittimeouts.timeoutsupdated");
        SpaceTimeoutsTransport timeoutsOut = spaceAttributesManager.getTimeoutsForSpace(space);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(timeoutsOut, successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/templates")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getSpaceTemplates(@PathParam("spaceKey") String spaceKey)
    {
        final Space space = verifySpaceForReading(spaceKey);
        verifySpaceAdminPermissionsForReading(space);

        // The current user from the thread-local is passed to the manager along with the space
        // when reading the templates.
        final SpaceTemplatesTransport templates = spaceAttributesManager.getTemplatesForSpace(space, AuthenticatedUserThreadLocal.get());
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(templates)).build();
    }

    @PUT
    @Path("/{spaceKey}/templates")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response setSpaceTemplates(@PathParam("spaceKey") String spaceKey, SpaceTemplatesTransport templatesIn) {
        final Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // As with timeouts, the templates are stored first and then read back for the response.
        spaceAttributesManager.setTemplatesForSpace(space, templatesIn);

        String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.editemailtemplates.updated");
        SpaceTemplatesTransport templatesOut = spaceAttributesManager.getTemplatesForSpace(space, AuthenticatedUserThreadLocal.get());
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(templatesOut, successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/attachments/locked")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getLockedAttachments(@PathParam("spaceKey") String spaceKey)
    {
        final List<AttachmentTransport> locks = getLockedAttachmentsTransport(spaceKey);
        return Response.status(Response.Status.OK).entity(new RestResultWithPayload(locks)).build();
    }

    // Requires Lockpoint admin rights. When Lockpoint is not effectively enabled in the space, the
    // result is an empty list and LockService is not queried.
    private List<AttachmentTransport> getLockedAttachmentsTransport(String spaceKey) {
        final Space space = verifySpaceForReading(spaceKey);
        verifyLockpointAdminPermissionsForReading(space);
        if (!spaceAttributesManager.isLockpointEnabledInSpace(space)) {
            return Collections.emptyList();
        }

        final List<AttachmentLockInfo> locks = lockService.getLockedAttachmentsForSpace(space);
        // Sorts the list returned by LockService in place, so that list must be mutable. The later
        // filter keeps this order.
        locks.sort(NameComparator.INSTANCE);
        return locks.stream().map(this::lockToAttachmentTransport).filter(Objects::nonNull).collect(Collectors.toList());
    }

    // Flattens one lock into the transport sent to the client. It returns null for a null lock, a
    // missing attachment or an attachment without a container, and the caller drops those.
    private AttachmentTransport lockToAttachmentTransport(AttachmentLockInfo lock) {
        if (lock == null) {
            return null;
        }
        final Attachment attachment = lock.getAttachment();
        if (attachment == null) {
            return null;
        }
        final ConfluenceUser creator = attachment.getCreator();
        final ContentEntityObject containingPage = attachment.getContainer();
        if (containingPage == null) {
            return null;
        }
        // Owner and date come from LockHelper rather than from the lock object directly.
        final ConfluenceUser lockOwner = lockHelper.getLockOwnerUser(lock);
        final Date lockDate = lockHelper.getLockDate(lock);

        // The lock date is formatted with the requesting user's date preferences, looked up again
        // for each lock. Both the formatted text and the raw Date are sent.
        final ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get());
        final DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager, localeManager);

        // Fallbacks: a missing creator gives the localized anonymous name and a null username, and
        // a missing lock owner gives empty strings for both owner fields.
        return new AttachmentTransport(
                attachment.getId(),
                containingPage.getId(),
                attachment.getFileName(),
                attachment.getFileSize(),
                attachment.getNiceFileSize(),
                creator != null ? creator.getFullName() : getI18nResolver().getText("anonymous.name"),
                creator != null ? creator.getName() : null,
                containingPage.getTitle(),
                containingPage.getUrlPath(),
                lockOwner != null ? lockOwner.getName() : "",
                lockOwner != null ? lockOwner.getFullName() : "",
                dateFormatter.formatDateTime(lockDate),
                lockDate
        );
    }


    // Looks the user up by username, matching what the PUT body carries, before conversion to a
    // key.
    private boolean isValidUser(EntityPermissionTransport u) {
        //check if user exists, ignore
        final ConfluenceUser user = userAccessor.getUserByName(u.getName());
        return user != null;
    }

    private String convertEntityPermissionToKeys(EntityPermissionTransport u) {
        // Produces the user key string that PermissionService stores for the user category.
        return LockpointUtil.getStringKeyForUsername(u.getName());
    }

    // StringUtils.trim maps a null name to null, which isValidGroup then rejects through isEmpty.
    private String entityToString(EntityPermissionTransport u) {
        return StringUtils.trim(u.getName());
    }

    private boolean isValidGroup(String g) {
        //check if group exists, ignore
        if (StringUtils.isEmpty(g)) return false;
        final com.atlassian.user.Group group = userAccessor.getGroup(g);
        return group != null;
    }

}
