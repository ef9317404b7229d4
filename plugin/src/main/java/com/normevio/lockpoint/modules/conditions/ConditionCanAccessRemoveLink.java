package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import javax.inject.Inject;

/**
 * Don't show the Remove link while another user holds the lock in a Lockpoint-enabled space
 */
public class ConditionCanAccessRemoveLink extends LockAwareCondition
{
    private final SpaceAttributesManager spaceAttributesManager;

    @Inject
    public ConditionCanAccessRemoveLink(final SpaceAttributesManager spaceAttributesManager,
                                        final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, true, true);
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Hidden only when Lockpoint is enabled in the space and a user other than the current one
     * holds the lock.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: allowed in context, locked and not locked by current user
        if (spaceAttributesManager.isLockpointEnabledInSpace(attachmentLockInfo.getSpace()) &&
                lockHelper.isLockedByAnyone(attachmentLockInfo) &&
                !lockHelper.isLockedByCurrentUser(attachmentLockInfo))
        {
            return false;
        }else{
            return true;
        }
    }
}
