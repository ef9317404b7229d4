package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import javax.inject.Inject;

/**
 * Shows the lock link only while the attachment is not locked
 */
public class ConditionCanAccessLockLink extends LockAwareCondition
{
    @Inject
    public ConditionCanAccessLockLink(final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, false, true);
    }

    /**
     * Hidden while anyone holds the lock, the current user included, so the owner sees the unlock
     * link instead.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: no existing lock
        return !lockHelper.isLockedByAnyone(attachmentLockInfo);
    }
}
