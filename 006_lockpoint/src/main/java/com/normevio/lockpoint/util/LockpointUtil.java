/*
 * Permission and URL helpers for lockpoint. isLockpointAdministrator grants admin rights in a
 * space to Confluence or system administrators, to holders of the space ADMINISTER permission, and
 * to users or groups in lockpoint's own per-space "user" and "group" lists.
 * hasPermissionToLockUnlockAll needs an enabled space, final init and create permission for
 * attachments. generateCheckInOutURL builds a lock or unlock link that carries an XSRF token.
 * getStringKeyForUsername resolves a username through a statically cached UserAccessor taken from
 * the container, for static callers that have no injected instance.
 */
package com.normevio.lockpoint.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LockpointUtil {
    private final LockpointConfluencePermissionService lockpointConfluencePermissionService;
    private final UserAccessor userAccessor;
    private final SpaceAttributesManager spaceAttributesManager;
    private final PermissionService permissionService;
    private final PluginState pluginState;

    @Inject
    public LockpointUtil(LockpointConfluencePermissionService lockpointConfluencePermissionService,
                         @ComponentImport UserAccessor userAccessor,
                         SpaceAttributesManager spaceAttributesManager,
                         PermissionService permissionService,
                         PluginState pluginState) {
        this.lockpointConfluencePermissionService = lockpointConfluencePermissionService;
        this.userAccessor = userAccessor;
        this.spaceAttributesManager = spaceAttributesManager;
        this.permissionService = permissionService;
        this.pluginState = pluginState;
    }

    /**
     * The checks run from Confluence-wide roles to the space permission to lockpoint's own lists,
     * and the first match returns true; a null user gets past the first checks only to be refused
     * before the list lookups.
     */
    public boolean isLockpointAdministrator(ConfluenceUser u, Space space) {
        if (lockpointConfluencePermissionService.isConfluenceAdministrator(u)
                || lockpointConfluencePermissionService.isSystemAdministrator(u)) {
            return true;
        }
        if (lockpointConfluencePermissionService.hasPermission(u, Permission.ADMINISTER, space)) {
            return true;
        } else {
            if (u == null) {
                return false;
            }
            // The "user" list holds user key string values, so it is matched against the user's
            // key rather than the username.
            List<String> userPermissions = permissionService.getPermissionsForSpace(space, "user");
            if (userPermissions.contains(u.getKey().getStringValue())) {
                return true;
            }
            List<String> groupPermissions = permissionService.getPermissionsForSpace(space, "group");
            // The user's group names are fetched only when the space lists at least one group.
            if (groupPermissions.size() != 0) {
                List<String> u_groups = userAccessor.getGroupNames(u);
                HashSet<String> hashed_u_groups = new HashSet<String>(u_groups);
                // Any shared group name grants access; for example, listed groups {"editors","qa"}
                // and user groups {"qa"} leave {"qa"} after retainAll, so the result is true.
                Set intersection = new HashSet<String>(groupPermissions);
                intersection.retainAll(hashed_u_groups);
                if (intersection.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * locks true yields the unlock action and false the lock action. For context path "/wiki",
     * file "a b.txt" and container 42, it gives
     * "/wiki/lockpoint/unlock.action?fileName=a+b.txt&pageId=42&onSuccess=…" followed by the token
     * pair, plus "&forced=true" when forceUnlock is set. Both Boolean arguments are unboxed, and
     * an encoding failure returns null.
     */
    public static String generateCheckInOutURL(Boolean locks, HttpServletRequest request,
                                               AttachmentLock attachmentLock,
                                               ContentEntityObject currentEntity,
                                               XsrfTokenGenerator xsrfTokenGenerator,
                                               Boolean forceUnlock ) {
        try {
            String partialUrl = locks ?
                    request.getContextPath() + "/lockpoint/unlock.action":
                    request.getContextPath() + "/lockpoint/lock.action";
            return partialUrl + "?fileName=" +
                    URLEncoder.encode(attachmentLock.getFileName(), "UTF-8") +
                    "&pageId=" + attachmentLock.getContainerId() +
                    "&onSuccess=" + URLEncoder.encode(currentEntity.getUrlPath(), "UTF-8") +
                    "&"+xsrfTokenGenerator.getXsrfTokenName()+"=" + xsrfTokenGenerator.generateToken(request) +
                    (forceUnlock ? "&forced=true": "");
        } catch (UnsupportedEncodingException e){
            return null;
        }
    }

    public Boolean hasPermissionToLockUnlockAll(ConfluenceUser user, ContentEntityObject currentEntity) {
        // A null user can never lock or unlock everything, whatever the space settings.
        if (user == null) {
            return false;
        }

        return (spaceAttributesManager.isLockpointEnabledInSpace(currentEntity) &&
                pluginState.getFinalInitPerformed() &&
                lockpointConfluencePermissionService.hasCreatePermission(user, currentEntity, Attachment.class));
    }

    /**
     * Filled on the first call to getUserAccessor and reused after that.
     */
    private static UserAccessor cachedUserAccessor = null;

    private static UserAccessor getUserAccessor(){
        if (cachedUserAccessor != null) {
            return cachedUserAccessor;
        }
        cachedUserAccessor = ContainerManager.getComponent("userAccessor", UserAccessor.class);
        return cachedUserAccessor;
    }

    /**
     * Returns null both for an unknown username and for a user that has no key.
     */
    public static String getStringKeyForUsername(String username) {
        UserAccessor userAccessor = getUserAccessor();
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null) {
            return null;
        }
        UserKey userKey = user.getKey();
        if (userKey != null) {
            return userKey.getStringValue();
        }
        return null;
    }



}
