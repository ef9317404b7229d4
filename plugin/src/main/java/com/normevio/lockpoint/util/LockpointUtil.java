package com.normevio.lockpoint.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LockpointUtil {

    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(LockpointUtil.class);

    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final SpaceAttributesManager spaceAttributesManager;
    private final PermissionService permissionService;
    private final PluginState pluginState;
    /**
     * Static so the static helpers can use it without an injected instance; filled on first use.
     */
    private static UserAccessor cachedUserAccessor;

    @Inject
    public LockpointUtil(@ComponentImport PermissionManager permissionManager,
                         @ComponentImport UserAccessor userAccessor,
                         SpaceAttributesManager spaceAttributesManager,
                         PermissionService permissionService,
                         PluginState pluginState) {
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.spaceAttributesManager = spaceAttributesManager;
        this.permissionService = permissionService;
        this.pluginState = pluginState;
    }

    /**
     * Returns true if the specified user is allowed to administer locks
     *
     * @param user  a Confluence user
     * @param space a Confluence space
     * @return true if is Lockpoint administrator in the specified space, false otherwise
     */
    public boolean isLockpointAdministrator(ConfluenceUser user, Space space) {
        // Is Confluence administrator or system administrator?
        if (permissionManager.isConfluenceAdministrator(user) || permissionManager.isSystemAdministrator(user)) {
            return true;
        }

        // true if: is admin of this space
        if (permissionManager.hasPermission(user, Permission.ADMINISTER, space)) {
            return true;
        }

        // Check with Lockpoint permission internal system
        // false if anonymous access
        if (user == null) {
            return false;
        }

        // Check if user is in space admin permission list
        if (this.permissionService.getPermissionsForSpace(space, "user").contains(user.getKey().getStringValue())) {
            return true;
        }

        // Check if one of user groups is in space admin permissions
        List<String> adminGroups = this.permissionService.getPermissionsForSpace(space, "group");
        if (adminGroups.size() != 0) {
            List<String> userGroups = this.userAccessor.getGroupNames(user);
            HashSet<String> userGroupSet = new HashSet<>(userGroups);
            HashSet<String> adminGroupSet = new HashSet<>(adminGroups);

            /* Set intersection */
            adminGroupSet.retainAll(userGroupSet);
            if (adminGroupSet.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Generate a lock/unlock URL with CSRF protection
     *
     * @param unlock                if true generate a unlock URL, if false a lock URL
     * @param request               the current HTTP request
     * @param attachmentLockInfo    the AttachmentLockInfo object for the attachment
     * @param object                the ContentEntity containing the attachment (Page or Blog Post)
     * @param xsrfTokenGenerator    the Confluence XsrfTokenGenerator object
     * @param requestTakeOver       if true, the forced flag is added to the URL
     * @return the generated URL
     */
    public static String generateCheckInOutURL(Boolean unlock, HttpServletRequest request, AttachmentLockInfo attachmentLockInfo, ContentEntityObject object, XsrfTokenGenerator xsrfTokenGenerator, Boolean requestTakeOver) {
        // unlock and requestTakeOver are unboxed, so both must be non-null.
        try {
            String contextPath = request.getContextPath();
            String url;

            if (unlock) {
                // fileName and onSuccess are URL-encoded, and the XSRF token is added under the
                // generator's own parameter name.
                url = contextPath + "/lockpoint/unlock.action" + "?fileName=" + URLEncoder.encode(attachmentLockInfo.getFileName(), "UTF-8") + "&pageId=" + attachmentLockInfo.getContainerId() + "&onSuccess=" + URLEncoder.encode(object.getUrlPath(), "UTF-8") + "&" + xsrfTokenGenerator.getXsrfTokenName() + "=" + xsrfTokenGenerator.generateToken(request);
            } else {
                url = contextPath + "/lockpoint/lock.action" + "?fileName=" + URLEncoder.encode(attachmentLockInfo.getFileName(), "UTF-8") + "&pageId=" + attachmentLockInfo.getContainerId() + "&onSuccess=" + URLEncoder.encode(object.getUrlPath(), "UTF-8") + "&" + xsrfTokenGenerator.getXsrfTokenName() + "=" + xsrfTokenGenerator.generateToken(request);
            }
            if (requestTakeOver) url +="&forced=true";
            return url;
        } catch (
                UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not reached in practice.
            return null;
        }

    }

    /**
     * Anonymous users, spaces with Lockpoint disabled and an inactive plugin are all refused
     * before the create-attachment permission is checked.
     */
    public Boolean hasPermissionToLockUnlockAll(ConfluenceUser user, ContentEntityObject object) {

        if (user == null) return false;

        if (!this.spaceAttributesManager.isLockpointEnabledInSpace(object)) return false;

        if (!this.pluginState.getFinalInitPerformed()) return false;

        return this.permissionManager.hasCreatePermission(user, object, Attachment.class);
    }

    /**
     * The first non-null lookup is reused. A null result isn't cached, so the lookup repeats.
     */
    private static UserAccessor getUserAccessor() {
        if (cachedUserAccessor != null) return cachedUserAccessor;
        return (cachedUserAccessor = ContainerManager.getComponent("userAccessor", UserAccessor.class));
    }

    /**
     * Returns null when no user has this name or the user has no key.
     */
    public static String getStringKeyForUsername(String username) {
        ConfluenceUser user = getUserAccessor().getUserByName(username);
        if (user == null) return null;
        UserKey userKey = user.getKey();
        if (userKey == null) return null;
        return userKey.getStringValue();
    }
}
