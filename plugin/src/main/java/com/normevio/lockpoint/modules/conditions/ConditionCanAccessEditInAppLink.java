/*
 * Display condition for the edit-in-app link. The link is hidden only in a Lockpoint-enabled space
 * while someone other than the current user holds the lock. It shows in every other case,
 * including unlocked attachments and spaces without Lockpoint.
 */
package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import javax.inject.Inject;

/**
 * Hides the edit-in-app link while another user holds the lock in a Lockpoint-enabled space
 */
public class ConditionCanAccessEditInAppLink extends LockAwareCondition
{

    private final SpaceAttributesManager spaceAttributesManager;
    /**
     * shouldDisplay reads this field, set from the same LockHelper instance that is passed to the
     * base class.
     */
    private final LockHelper lockHelper;

    @Inject
    public ConditionCanAccessEditInAppLink(final SpaceAttributesManager spaceAttributesManager,
                                           final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, true, false);
        this.spaceAttributesManager = spaceAttributesManager;
        this.lockHelper = lockHelper;
    }

    /**
     * Trace in an enabled space: when user B holds the lock and A is viewing, the result is false;
     * when A holds it, or nobody does, the result is true.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: not locked by someone else and allowed in context
        if (spaceAttributesManager.isLockpointEnabledInSpace(attachmentLockInfo.getSpace()) &&
                !lockHelper.isLockedByCurrentUser(attachmentLockInfo) &&
                lockHelper.isLockedByAnyone(attachmentLockInfo))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
