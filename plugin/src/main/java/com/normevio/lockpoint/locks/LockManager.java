/*
 * Carries out lock changes for attachments: locking, unlocking by a user or by the system, and
 * managing each lock's list of users to notify on unlock. Every operation first asks LockHelper
 * whether locking is active in the attachment's space and does nothing when it is not. Storage
 * goes through LockService; lock and unlock actions are recorded by LockAuditor before the stored
 * state changes, and unlocking then hands the captured lock details to NotificationManager.
 */
package com.normevio.lockpoint.locks;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.AttachmentLockInfo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LockManager
{
    private static final Logger logger = LoggerFactory.getLogger(LockManager.class);

    private final I18nResolver i18nResolver;
    private final LockService lockService;
    private final NotificationManager notificationManager;
    private final LockHelper lockHelper;
    private final LockAuditor lockAuditor;

    @Inject
    public LockManager(
        I18nResolver i18nResolver,
        LockService lockService,
        NotificationManager notificationManager,
        LockHelper lockHelper,
        LockAuditor lockAuditor)
    {
        this.i18nResolver = i18nResolver;
        this.lockService = lockService;
        this.notificationManager = notificationManager;
        this.lockHelper = lockHelper;
        this.lockAuditor = lockAuditor;
    }

    public void lock(AttachmentLockInfo lockInfo, ConfluenceUser user, boolean lockedWithWebDav)
    {
        // bail out if Lockpoint is not active in the space
        if (!lockHelper.isActiveInSpace(lockInfo))
        {
            return;
        }

        LicenseMessage licenseStatus = lockHelper.getLicenseStatus();

        // A null license status is let through; only a reason other than ALMR_OK stops the lock,
        // and the caller sees no error, only a log entry.
        if (licenseStatus != null && licenseStatus.getReason() != LicenseManagerReason.ALMR_OK)
        {
            logger.error(
                "Could not lock attachment due to licensing error: {}",
                i18nResolver.getText(licenseStatus.getMessage(), licenseStatus.getArgs()));
            return;
        }

        lockAuditor.logLockAction(lockInfo, user, "lock");
        lockService.lock(lockInfo, user, lockedWithWebDav);
    }

    public void unlock(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        if (user == null)
        {
            // A null user is refused here; system unlocks go through unlockSystem, which reaches
            // doUnlock with a null user.
            logger.error("Anonymous user cannot unlock attachment {}", lockInfo);
            return;
        }

        doUnlock(lockInfo, user);
    }

    public void unlockSystem(AttachmentLockInfo lockInfo)
    {
        doUnlock(lockInfo, null);
    }

    /**
     * Unlike lock, there is no license check, so unlocking works in any license state; the user
     * may be null for system unlocks and is passed to the auditor as is.
     */
    private void doUnlock(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        // bail out if Lockpoint is not active in the space
        if (!lockHelper.isActiveInSpace(lockInfo))
        {
            return;
        }

        lockAuditor.logLockAction(lockInfo, user, "unlock");

        Attachment content = lockInfo.getAttachment();
        String notificationList = lockInfo.getLockModel().getNotifications();
        String lockOwnerDisplayName = lockHelper.getLockOwnerDisplayName(lockInfo);
        Long lockedDate = lockInfo.getLockModel().getLockedDate();

        // Notifications are sent only after the stored lock is removed, so recipients hear of the
        // unlock once the file is free.
        lockService.unlock(lockInfo);

        // lock details were captured above, before the lock was removed
        notificationManager.sendUnlockNotifications(content, notificationList, lockedDate, lockOwnerDisplayName);
    }

    public void addNotification(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        if (!lockHelper.isActiveInSpace(lockInfo))
        {
            return;
        }

        // The space check runs before the null-user check, so in an inactive space a null user
        // returns without a warning.
        if (user == null)
        {
            logger.warn("Cannot add notification for a null user");
            return;
        }

        String userKey = user.getKey().getStringValue();

        lockService.addNotification(lockInfo, userKey);
    }

    public boolean notificationListContains(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        if (!lockHelper.isActiveInSpace(lockInfo))
        {
            return false;
        }

        if (user == null)
        {
            return false;
        }

        String userKey = user.getKey().getStringValue();

        // Membership is tested on the user key string, the same form addNotification stores.
        return lockService.notificationListContains(lockInfo, userKey);
    }

    public void removeNotification(AttachmentLockInfo lockInfo, ConfluenceUser user)
    {
        if (!lockHelper.isActiveInSpace(lockInfo))
        {
            return;
        }

        if (user == null)
        {
            logger.warn("Cannot remove notification for null user");
            return;
        }

        String userKey = user.getKey().getStringValue();

        lockService.removeNotification(lockInfo, userKey);
    }
}
