/*
 * Shows an item only to a logged-in user with edit permission on the content that holds the
 * attachment. Unlike the lock/unlock condition, rights on the attachment itself play no part.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

/**
 * A Confluence Condition checking if a user can edit a page
 */
public class ConditionPermissionOfficeLink extends LockAwareCondition
{
    private final PermissionManager permissionManager;

    public ConditionPermissionOfficeLink(LockService lockService, LockHelper lockHelper, PermissionManager permissionManager)
    {
        // Uses the same base flags as the lock/unlock condition, so for an attachment outside a
        // page this method is never reached and the item shows.
        super(lockService, lockHelper, false, false, true);
        this.permissionManager = permissionManager;
    }

    @Override
    public boolean shouldDisplay(AttachmentLockInfo attachmentLockInfo)
    {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous requests hide the item before any permission lookup.
        if (user == null)
            return false;
        Attachment attachment = attachmentLockInfo.getAttachment();
        ContentEntityObject container = attachment.getContainer();
        return permissionManager.hasPermission(user, Permission.EDIT, container);
    }

}
