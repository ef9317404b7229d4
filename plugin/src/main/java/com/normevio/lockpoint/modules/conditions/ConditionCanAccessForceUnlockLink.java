package com.normevio.lockpoint.modules.conditions;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.util.LockpointUtil;

import javax.inject.Inject;

/**
 * Only show the link if current user is not the lock owner, the file is locked and current user is a Lockpoint administrator for the space
 */
public class ConditionCanAccessForceUnlockLink extends LockAwareCondition {
    private final LockpointUtil lockpointUtil;

    @Inject
    public ConditionCanAccessForceUnlockLink(
            final LockpointUtil lockpointUtil,
            final LockService lockService,
            final LockHelper lockHelper)
    {
        super(lockService, lockHelper, false, false, false);

        this.lockpointUtil = lockpointUtil;
    }

    @Override
    public boolean shouldDisplay(AttachmentLockInfo attachmentLockInfo)
    {
        // Needs a lock held by someone other than the current user. The administrator check runs
        // last and only in that case. The space's Lockpoint setting is not consulted.
        if (!lockHelper.isLockedByCurrentUser(attachmentLockInfo) &&
                lockHelper.isLockedByAnyone(attachmentLockInfo) &&
                lockpointUtil.isLockpointAdministrator(AuthenticatedUserThreadLocal.get(), attachmentLockInfo.getSpace()))
        {
            return true;
        }

        return false;
    }
}
