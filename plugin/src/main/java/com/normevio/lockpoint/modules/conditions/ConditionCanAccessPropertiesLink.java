/*
 * Display condition for the attachment Properties link. In a space with Lockpoint enabled it is
 * shown only to the user holding the lock, so an unlocked attachment hides it too. In other spaces
 * it is always shown.
 */
package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import javax.inject.Inject;

/**
 * In a Lockpoint-enabled space, only show the Properties link to the lock owner
 */
public class ConditionCanAccessPropertiesLink extends LockAwareCondition
{
    private final SpaceAttributesManager spaceAttributesManager;

    @Inject
    public ConditionCanAccessPropertiesLink(final SpaceAttributesManager spaceAttributesManager,
                                            final LockService lockService, final LockHelper lockHelper)
    {
        super(lockService, lockHelper, true, false, false);
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Trace in an enabled space: when A holds the lock, A sees the link and B does not; with no
     * lock, nobody sees it.
     */
    @Override
    public boolean shouldDisplay(final AttachmentLockInfo attachmentLockInfo)
    {
        // Checks: allowed in context and actually locked by user
        if (spaceAttributesManager.isLockpointEnabledInSpace(attachmentLockInfo.getSpace()) &&
                !lockHelper.isLockedByCurrentUser(attachmentLockInfo))
        {
            return false;
        }else{
            return true;
        }
    }
}
