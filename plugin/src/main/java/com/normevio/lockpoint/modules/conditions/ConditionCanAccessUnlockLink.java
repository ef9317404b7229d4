package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import javax.inject.Inject;

/**
 * Only show the link if current user is the lock owner and the file is locked
 */
public class ConditionCanAccessUnlockLink extends LockAwareCondition
{
    @Inject
    public ConditionCanAccessUnlockLink(final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, false, false);
    }

    /**
     * No space check is made: the lock owner sees this link whether or not Lockpoint is enabled in
     * the space.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        return lockHelper.isLockedByCurrentUser(attachmentLockInfo);
    }
}
