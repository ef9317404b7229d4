/*
 * Decides whether an attachment-lock action is shown. It passes three fixed flags to
 * LockAwareCondition. It then requires a logged-in user who has edit permission on the content
 * that holds the attachment.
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

    public ConditionPermissionOfficeLink(LockService service, LockHelper helper, LockpointConfluencePermissionService permissionService) {
        super(service, helper, false, false, true);
        this.permissionService = permissionService;
    }

    @Override
    public boolean shouldDisplay(AttachmentLock attachmentLock) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous requests never see the action, so the permission service is never called with
        // a null user.
        if (user == null) {
            return false;
        }

        Attachment attachment = attachmentLock.getAttachment();
        ContentEntityObject container = attachment.getContainer();
        // Permission is checked on the attachment's container, such as its page, rather than on
        // the attachment itself.
        return permissionService.hasPermission(user, Permission.EDIT, container);
    }
}
