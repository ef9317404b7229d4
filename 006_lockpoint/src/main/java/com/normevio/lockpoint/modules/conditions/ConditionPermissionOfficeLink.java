package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;

/**
 * Whether to show links for an "office-like" edit operation, whether within the actual
 * office document's own interface (such as "Checkin" or "Download"), or the
 * Lockpoint menu.
 */
public class ConditionPermissionOfficeLink extends LockAwareCondition {

    private final LockpointConfluencePermissionService permissionService;

    public ConditionPermissionOfficeLink(LockService lockService, LockHelper lockHelper, LockpointConfluencePermissionService permissionService) {
        // Reads the attachment from the web-interface context rather than the raw map, gets no
        // attachments-macro shortcut, and shows the link for attachments on non-page content
        // without ever running the check below.
        super(lockService, lockHelper, false, false, true);
        this.permissionService = permissionService;
    }

    /**
     * Controls (with other conditions) whether the various kinds of links for checkout behaviour are shown on the
     * attachments page menu item, or from the Lockpoint page preview pane.
     *
     * @param lock the AttachmentLock object, including the attachment in context
     * @return true if the office-style checkout options can be offered; false otherwise
     */
    @Override
    public boolean shouldDisplay(AttachmentLock lock) {
        // Only reached for attachments on pages whose lock lookup succeeded. Requires a logged-in
        // user holding EDIT on the attachment's container.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (currentUser == null) {
            // Not logged-in
            return false;
        } else {
            Attachment att = lock.getAttachment();
            ContentEntityObject cet = att.getContainer();
            return permissionService.hasPermission(currentUser, Permission.EDIT, cet);
        }
    }
}
