/*
 * Display condition for the link that lets the current user stop being notified about a lock. It
 * shows only when another user holds the lock and the current user is already on that lock's
 * notification list. Both checks use the authenticated user of the current thread.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;

import javax.inject.Inject;

/**
 * Can the current user cancel their notification?
 * They can if another user holds the lock and they're on the notify list
 */
public class ConditionCanAccessCancelNotificationLink extends LockAwareCondition
{
    private final LockManager lockManager;

    @Inject
    public ConditionCanAccessCancelNotificationLink(final LockService lockService, final LockHelper lockHelper, final LockManager lockManager)
    {
        super(lockService, lockHelper, false, false, false);

        this.lockManager = lockManager;
    }

    @Override
    public boolean shouldDisplay(AttachmentLockInfo attachmentLockInfo)
    {
        // Because && short-circuits, the notification list is only consulted when someone else
        // holds the lock. For a lock held by the current user, or an unlocked attachment, the
        // result is false without that lookup.
        if (lockHelper.isLockedByAnotherUser(attachmentLockInfo, AuthenticatedUserThreadLocal.get()) &&
                lockManager.notificationListContains(attachmentLockInfo, AuthenticatedUserThreadLocal.get()))
        {
            return true;
        }
        return false;
    }
}
