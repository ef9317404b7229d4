package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;

import javax.inject.Inject;

/**
 * Can the current user request to be notified?
 * They can if another user holds the lock and they're not on the notify list
 */
public class ConditionCanAccessNotifyMeLink extends LockAwareCondition
{
    private final LockManager lockManager;
    @Inject
    public ConditionCanAccessNotifyMeLink(final LockService lockService, final LockHelper lockHelper, final LockManager lockManager)
    {
        super(lockService, lockHelper, false, false, false);

        this.lockManager = lockManager;
    }

    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Shown only when another user holds the lock and the current user is not yet on the
        // notification list. It never shows together with the cancel-notification link.
        if (lockHelper.isLockedByAnotherUser(attachmentLockInfo) &&
                !lockManager.notificationListContains(attachmentLockInfo, AuthenticatedUserThreadLocal.get()))
        {
            return true;
        }

        return false;
    }
}
