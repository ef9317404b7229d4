/*
 * Decides whether the current user may lock or unlock an attachment. The base class resolves the
 * attachment and its lock record first, and this class then checks the user's permissions.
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

import javax.inject.Inject;

public class ConditionPermissionLockOrUnlock extends LockAwareCondition {

    private final LockpointConfluencePermissionService permissionService;

    @Inject
    public ConditionPermissionLockOrUnlock(LockService lockService, LockHelper lockHelper,
                                           LockpointConfluencePermissionService permissionService){
        // With these flags the attachment comes from the web interface context, and there is no
        // attachments-macro shortcut. Attachments whose container is not a page are shown without
        // reaching the permission check below.
        super(lockService, lockHelper, false, false, true);
        this.permissionService = permissionService;
    }


    @Override
    public boolean shouldDisplay(AttachmentLock attachmentLock) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous users never see the item.
        if (user == null) {
            return false;
        }
        Attachment attachment = attachmentLock.getAttachment();
        ContentEntityObject container = attachment.getContainer();
        // Permission to create attachments on the container is enough. Without it, the user needs
        // edit permission on the attachment itself. If both checks fail, the item is hidden.
        if (!permissionService.hasCreatePermission(user, container, Attachment.class)) {
            if (!permissionService.hasPermission(user, Permission.EDIT, attachment)) {
                return false;
            }
        }
        return true;
    }
}
