/*
 * Decides whether the current user sees the Office link for an attachment. The base class resolves
 * the attachment and its lock, and this class requires edit permission on the page that holds the
 * attachment.
 */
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

public class ConditionPermissionOfficeLink extends LockAwareCondition {

    private final LockpointConfluencePermissionService permissionService;

    public ConditionPermissionOfficeLink(LockService lockService, LockHelper lockHelper,
                                         LockpointConfluencePermissionService permissionService) {
        // Same flags as the lock/unlock condition. The attachment is read from the web interface
        // context, and attachments on non-page containers are shown without a permission check.
        super(lockService, lockHelper, false, false, true);
        this.permissionService = permissionService;
    }

    @Override
    public boolean shouldDisplay(AttachmentLock attachmentLock) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous users never see the link.
        if (user == null) {
            return false;
        }
        Attachment attachment = attachmentLock.getAttachment();
        ContentEntityObject container = attachment.getContainer();
        // The check is made against the container, not the attachment, so page editors qualify
        // even without attachment-level edit rights.
        return permissionService.hasPermission(user, Permission.EDIT, container);
    }
}
