/*
 * Serves JSON endpoints under /space/{spaceKey} for reading and replacing a space's Lockpoint user
 * and group permission lists, its activation flag, timeouts and email templates, and for listing
 * its locked attachments. Every handler first resolves the space and checks the caller's admin
 * rights through base-class helpers. Those helpers throw a WebApplicationException that already
 * holds the error response, so nothing after a failed check runs. PUT handlers write through the
 * permission service or SpaceAttributesManager, then read the stored state back and return it with
 * a localized success message in a RestResultWithPayload. Permission lists are stored as plain
 * strings, user keys or group names, and are turned into EntityPermissionTransport objects on
 * every read, dropping any entry whose user or group can no longer be found.
 */
package com.normevio.lockpoint.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.normevio.lockpoint.LockComparators;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.CompanionEventHelper;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.rest.transport.AttachmentTransport;
import com.normevio.lockpoint.rest.transport.EntityPermissionTransport;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;
import com.normevio.lockpoint.rest.transport.SpaceActivateTransport;
import com.normevio.lockpoint.rest.transport.SpaceActivationTransport;
import com.normevio.lockpoint.rest.transport.SpaceTemplatesTransport;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.settings.LockpointGlobalSettingsManager;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint is relative to /space, and each method also repeats the class-level JSON
 * Consumes/Produces annotations.
 */
@Path("/space")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class LockpointSpaceRestResource extends SpaceAwareRestResource {

    private static final Logger log = LoggerFactory.getLogger(LockpointSpaceRestResource.class);
    private final PermissionService permissionService; // This actually manages user and group permissions
    private final LocaleManager localeManager;
    private final FormatSettingsManager formatSettingsManager;

    private final UserAccessor userAccessor;
    // Source and sink for the per-space settings handled here: the activation flag, timeouts and
    // templates.
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockpointGlobalSettingsManager globalSettingsManager;
    private final LockService lockService;
    // Supplies the owner and the lock date of each attachment lock when locked attachments are
    // listed.
    private final LockHelper lockHelper;

    // Parameters marked ComponentImport are taken from the host application. The resolver, space
    // service, Confluence permission service and util object are handed to the base class and not
    // kept here.
    @Inject
    public LockpointSpaceRestResource(
            final PermissionService permissionService,
            final LockpointSpaceService service,
            @ComponentImport final UserAccessor userAccessor,
            @ComponentImport final I18nResolver resolver,
            @ComponentImport final FormatSettingsManager formatSettingsManager, 
            @ComponentImport final LocaleManager localeManager,
            final LockpointConfluencePermissionService confluencePermissionService, 
            final LockpointUtil lockpointUtil,
            final SpaceAttributesManager spaceAttributesManager, 
            final LockpointGlobalSettingsManager globalSettingsManager,
            final LockHelper lockHelper,
            final LockService lockService) 
    {
        // The base class must be set up first because every handler relies on its verify methods
        // and on getI18nResolver.
        super(lockpointUtil, service, resolver, confluencePermissionService);

        this.permissionService = permissionService;
        this.userAccessor = userAccessor;
        this.spaceAttributesManager = spaceAttributesManager;
        this.globalSettingsManager = globalSettingsManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.lockHelper = lockHelper;
        this.lockService = lockService;
    }

    // Requires space-admin rights. The payload lists only users that still exist, so it can be
    // shorter than the stored list.
    @GET
    @Path("/{spaceKey}/permissions/user")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserPermissions(@PathParam("spaceKey") String spaceKey) {
        List<EntityPermissionTransport> permissions = getUserPermissionsTransport(spaceKey);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(permissions)).build();
    }

    // Maps one stored user key to display data (username, full name, profile picture URI). Returns
    // null when no existing user has the key, and the caller's filter then drops it.
    private EntityPermissionTransport userKeyToEntityPermissionTransport(final String userKey) {
        ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(userKey));
        if (user == null) return null;
        final String uriReference = userAccessor.getUserProfilePicture(user).getUriReference();
        return new EntityPermissionTransport(user.getName(), user.getFullName(), uriReference);
    }

    // Also reused by the PUT handler to build its response, so the space lookup and admin check
    // run again after a write.
    private List<EntityPermissionTransport> getUserPermissionsTransport(final String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        // Runs after the lookup because the check needs the resolved Space. An unknown key fails
        // first with 400, before the 403 check.
        verifySpaceAdminPermissionsForReading(space);

        // The "user" category string must match the one used when writing in putUserPermissions.
        List<String> userKeys = permissionService.getPermissionsForSpace(space, "user");
        return userKeys.stream()
                .map(this::userKeyToEntityPermissionTransport)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // Replaces the space's user list with the request's entries. Any name that is not an existing
    // username is skipped without error. For example, names ["alice", "nobody"] where only alice
    // exists lead to a single key being stored.
    @PUT
    @Path("/{spaceKey}/permissions/user")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response putUserPermissions(@PathParam("spaceKey") String spaceKey, EntityPermissionTransport[] permissionArray) {
        Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // Validation happens before conversion, so only existing usernames are converted to keys.
        // Names are used exactly as sent, with no trimming.
        List<String> userKeys = Arrays.stream(permissionArray)
                .filter(this::isValidUser)
                .map(this::convertEntityPermissionToKeys)
                .collect(Collectors.toList());

        // If no name in the request is valid, an empty list is passed.
        permissionService.setPermissionsForSpace(space, "user", userKeys);

        // Reading back instead of echoing the request means the response shows what was actually
        // stored and resolved.
        final List<EntityPermissionTransport> updatedUsers = getUserPermissionsTransport(spaceKey);
        final String text = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.usersupdated");

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(updatedUsers, text)).build();
    }

    @GET
    @Path("/{spaceKey}/permissions/group")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupPermissions(@PathParam("spaceKey") String spaceKey) {
        List<EntityPermissionTransport> permissions = getGroupPermissionsTransport(spaceKey);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(permissions)).build();
    }

    // Groups have no picture, so null is passed, and the group name fills both the name and the
    // display-name slots.
    private EntityPermissionTransport groupNameToEntityPermissionTransport(final String groupName) {
        final Group group = userAccessor.getGroup(groupName);
        if (group == null) return null;
        return new EntityPermissionTransport(group.getName(), group.getName(), null);
    }

    // Same flow as the user list, but the stored strings are group names and are resolved with
    // getGroup.
    private List<EntityPermissionTransport> getGroupPermissionsTransport(final String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        verifySpaceAdminPermissionsForReading(space);

        List<String> groupNames = permissionService.getPermissionsForSpace(space, "group");
        return groupNames.stream()
                .map(this::groupNameToEntityPermissionTransport)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @PUT
    @Path("/{spaceKey}/permissions/group")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response putGroupPermissions(@PathParam("spaceKey") final String spaceKey, EntityPermissionTransport[] permissionArray) {
        Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        // Order matters: isValidGroup expects an already trimmed name, which entityToString
        // supplies.
        List<String> groups = Arrays.stream(permissionArray)
                .map(this::entityToString)
                .filter(this::isValidGroup)
                .collect(Collectors.toList());

        permissionService.setPermissionsForSpace(space, "group", groups);

        final List<EntityPermissionTransport> updatedGroups = getGroupPermissionsTransport(spaceKey);
        final String updateText = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.groupsupdated");
        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(updatedGroups, updateText)).build();
    }

    @GET
    @Path("/{spaceKey}/active")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceActivation(@PathParam("spaceKey") String spaceKey) {
        SpaceActivationTransport payload = getSpaceActivationTransport(spaceKey);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(payload)).build();
    }

    // Reading activation needs Lockpoint-admin rights rather than space-admin rights. This same
    // method also builds the response of putSpaceActivation.
    private SpaceActivationTransport getSpaceActivationTransport(String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        verifyLockpointAdminPermissionsForReading(space);

        // Carries the space's own stored value, the default value, the resolved enabled state for
        // the space, and the caller's two admin flags.
        return new SpaceActivationTransport(
                spaceAttributesManager.getLockpointEnabled(space), 
                spaceAttributesManager.getDefaultLockpointEnabled(), 
                spaceAttributesManager.isLockpointEnabledInSpace(space), 
                isLockpointAdmin(space),
                isSpaceAdmin(space));
    }

    @PUT
    @Path("/{spaceKey}/active")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response putSpaceActivation(@PathParam("spaceKey") String spaceKey, SpaceActivateTransport payload) {
        // The write needs space-admin rights.
        Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);
        // After the value is stored, building the response runs the space lookup and the
        // Lockpoint-admin check of getSpaceActivationTransport.
        spaceAttributesManager.setLockpointEnabled(space, payload.getActiveInSpace());

        final String successMessage = getI18nResolver().getText("com.obrono.plugins.lockpoint.xwork.actions.EditSpaceConfigurationAction.activationupdated");
        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(getSpaceActivationTransport(spaceKey), successMessage)).build();
    }

    @GET
    @Path("/{spaceKey}/timeouts")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceTimeouts(@PathParam("spaceKey") String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        verifySpaceAdminPermissionsForReading(space);

        // The transport object from the manager is returned as it is, without any change here.
        SpaceTimeoutsTransport payload = spaceAttributesManager.getTimeoutsForSpace(space);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(payload)).build();
    }

    @PUT
    @Path("/{spaceKey}/timeouts")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response setSpaceTimeouts(@PathParam("spaceKey") String spaceKey, SpaceTimeoutsTransport payload) {
        Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        spaceAttributesManager.setTimeoutsForSpace(space, payload);

        final String timeoutsUpdated = getI18nResolver().getText("com.obrono.plugins.lockpoint.edittimeouts.timeoutsupdated");
        // The payload is overwritten with the stored timeouts, so the client sees the saved values
        // rather than its own input.
        payload = spaceAttributesManager.getTimeoutsForSpace(space);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(payload, timeoutsUpdated)).build();
    }

    @GET
    @Path("/{spaceKey}/templates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceTemplates(@PathParam("spaceKey") String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        verifySpaceAdminPermissionsForReading(space);

        // Templates are read in the context of the current thread's authenticated user.
        final SpaceTemplatesTransport payload = spaceAttributesManager.getTemplatesForSpace(space, AuthenticatedUserThreadLocal.get());

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(payload)).build();
    }

    @PUT
    @Path("/{spaceKey}/templates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response setSpaceTemplates(@PathParam("spaceKey") String spaceKey, SpaceTemplatesTransport payload) {
        Space space = verifySpaceForWriting(spaceKey);
        verifySpaceAdminPermissionsForWriting(space);

        spaceAttributesManager.setTemplatesForSpace(space, payload);

        final String templatesUpdated = getI18nResolver().getText("com.obrono.plugins.lockpoint.editemailtemplates.updated");
        // Read back the same way as on GET, including the current user, so the PUT and GET
        // responses have the same shape.
        payload = spaceAttributesManager.getTemplatesForSpace(space, AuthenticatedUserThreadLocal.get());

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(payload, templatesUpdated)).build();
    }

    @GET
    @Path("/{spaceKey}/attachments/locked")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLockedAttachments(@PathParam("spaceKey") final String spaceKey) {
        List<AttachmentTransport> lockTransports = getLockedAttachmentsTransport(spaceKey);

        return Response.status(Response.Status.OK)
                .entity(new RestResultWithPayload<>(lockTransports)).build();
    }

    // Requires Lockpoint-admin rights. When Lockpoint is off in the space, an empty list is
    // returned without asking the lock service.
    private List<AttachmentTransport> getLockedAttachmentsTransport(final String spaceKey) {
        Space space = verifySpaceForReading(spaceKey);
        verifyLockpointAdminPermissionsForReading(space);

        if (!spaceAttributesManager.isLockpointEnabledInSpace(space)) {
            return Collections.emptyList();
        }

        List<AttachmentLock> locks = lockService.getLockedAttachmentsForSpace(space);
        // Sorts the service's list in place before mapping, so the output follows
        // LockComparators.DEFAULT. The list returned by getLockedAttachmentsForSpace must
        // therefore be modifiable.
        locks.sort(LockComparators.DEFAULT);

        // Locks that cannot be turned into a transport come back as null and are dropped here, so
        // the result can be shorter than the lock list.
        return locks.stream()
                .map(this::lockToAttachmentTransport)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // Returns null when the lock, its attachment or the attachment's container is missing. A
    // missing creator becomes the localized anonymous name with a null username, and a missing
    // lock owner becomes empty strings.
    private AttachmentTransport lockToAttachmentTransport(final AttachmentLock input) {
        if (input == null) return null;
        final Attachment a = input.getAttachment();
        if (a == null) return null;
        final ConfluenceUser creator = a.getCreator();
        final ContentEntityObject container = a.getContainer();
        if (container == null) return null;
        final ConfluenceUser lockOwner = lockHelper.getLockOwnerUser(input);
        final Date lockDate = lockHelper.getLockDate(input);
        // format the lock date in the current user's time zone
        final ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get());
        // The user preferences belong to the caller, not the lock owner, so two admins in
        // different time zones see different formatted dates for the same lock.
        final TimeZone timeZone = preferences.getTimeZone();

        // A new formatter is built for every lock. It combines the caller's time zone with the
        // global format settings and the locale manager.
        final DateFormatter dateFormatter = new DateFormatter(timeZone, formatSettingsManager, localeManager);
        
        // Both the formatted date and the raw Date are sent, so a client can display the first and
        // sort by the second.
        return new AttachmentTransport(
            a.getId(),
            container.getId(),
            a.getFileName(),
            a.getFileSize(),
            a.getNiceFileSize(),
            creator != null ? creator.getFullName() : getI18nResolver().getText("anonymous.name"), // creator full name
            creator != null ? creator.getName() : null, // creator user name
            container.getTitle(), // containing page
            container.getUrlPath(),
            lockOwner != null ? lockOwner.getName() : "", // lock owner user name
            lockOwner != null ? lockOwner.getFullName() : "", // lock owner full name
            dateFormatter.formatDateTime(lockDate), // formatted lock date
            lockDate); // lock date
    }

    // True only when a user with exactly the given name exists. The name is not trimmed here.
    private boolean isValidUser(final EntityPermissionTransport perm) {
        final ConfluenceUser user = this.userAccessor.getUserByName(perm.getName());
        if (user != null) {
            return true;
        }
        return false;
    }

    // Converts a username into the key string stored by the permission service, using the static
    // LockpointUtil helper.
    private String convertEntityPermissionToKeys(final EntityPermissionTransport e) {
        String v = LockpointUtil.getStringKeyForUsername(e.getName());
        return v;
    }
    
    // Trims the submitted name through CompanionEventHelper. The result may be null, and
    // isValidGroup then rejects it.
    private String entityToString(final EntityPermissionTransport e) {
        return CompanionEventHelper.trimOrNull(e.getName());
    }
    
    /**
     * Validate a provided group name. The group name is valid if it is not empty and the group exists.
     *
     * @param name The group name, duly trimmed.
     * @return true if the group provided exists, false otherwise.
     */
    private boolean isValidGroup(final String name) {
        // Checking for emptiness first means null or blank names never reach the group lookup.
        if (CompanionEventHelper.isEmpty(name)) return false;
        final Group group = this.userAccessor.getGroup(name);
        if (group != null) {
            return true;
        }
        return false;
    }

}
