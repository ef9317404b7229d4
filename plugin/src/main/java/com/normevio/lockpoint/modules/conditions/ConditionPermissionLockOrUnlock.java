/*
 * Shows the lock or unlock action only to a logged-in user who may either add attachments to the
 * attachment's container or edit the attachment itself. The base class resolves the attachment,
 * its page and its lock before this shouldDisplay runs, and only the attachment is used here.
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

import javax.inject.Inject;

/**
 * A condition class which checks the permission for whether the current user,
 * may either lock or unlock the attachment.
 */
public class ConditionPermissionLockOrUnlock extends LockAwareCondition {

    private final PermissionManager permissionManager;

    @Inject
    public ConditionPermissionLockOrUnlock(LockService lockService, LockHelper lockHelper, PermissionManager permissionManager)
    {
        // Items from the attachments macro are not shown automatically. The attachment comes from
        // the web interface context, not the map's "attachment" entry. An attachment whose
        // container is not a page returns true without reaching this permission check.
        super(lockService, lockHelper, false, false, true);
        this.permissionManager = permissionManager;
    }

    @Override
    public boolean shouldDisplay(AttachmentLockInfo attachmentLockInfo)
    {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null)
            return false;
        Attachment attachment = attachmentLockInfo.getAttachment();
        ContentEntityObject container = attachment.getContainer();
        // Either permission is enough; the action hides only when both checks fail.
        if (!permissionManager.hasCreatePermission(user, container, Attachment.class) && !permissionManager.hasPermission(user, Permission.EDIT, attachment))
            return false;
        return true;
    }
}
