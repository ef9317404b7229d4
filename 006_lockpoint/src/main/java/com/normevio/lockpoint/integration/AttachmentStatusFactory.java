/*
 * Builds the AttachmentStatus transport for one attachment lock. Owner, date and warning come from
 * LockHelper, space enablement from SpaceAttributesManager, notification membership from
 * LockManager and the license code from SimpleLicenseManager. With no lock, a not-found status is
 * returned that echoes only the requested filename, the content id and the license code. When the
 * caller reports the page as hidden from the user, every lock detail is blanked after being
 * computed, so the file looks unlocked and disabled.
 */
package com.normevio.lockpoint.integration;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.locks.AttachmentHtmlLockStatusGenerator;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;

import java.util.Date;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AttachmentStatusFactory
{
    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager licenseManager;
    private final LockManager lockManager;
    private final LockHelper lockHelper;
    private final AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator;

    @Inject
    public AttachmentStatusFactory(SpaceAttributesManager spaceAttributesManager,
                                   SimpleLicenseManager licenseManager,
                                   LockManager lockManager,
                                   LockHelper lockHelper,
                                   AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator) {
        this.spaceAttributesManager = spaceAttributesManager;
        this.licenseManager = licenseManager;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
        this.attachmentHtmlLockStatusGenerator = attachmentHtmlLockStatusGenerator;
    }

    /**
     * Construct an AttachmentStatus transport object
     * @param currentUser The current user. May be null
     * @param contentEntityObject The content id reported when no attachment lock is given
     * @param requestedFileName The user-meaningful filename requested
     * @param al the lock of interest
     * @param isPageAccessibleToCurrentUser Whether the Lockpoint permissions on the parent page permit the user
     *                                      to see the lock-status on attachments.
     * @param hasLockAndUnlockPermission whether the user may lock and unlock the attachment
     * @param format user-adjusted localized date formatter
     * @return constructed status transport object
     */
    public AttachmentStatus createAttachmentStatus(
            ConfluenceUser currentUser,
            long contentEntityObject,
            String requestedFileName,
            AttachmentLock al,
            boolean isPageAccessibleToCurrentUser,
            boolean hasLockAndUnlockPermission,
            NullAcceptingDateFormat format
    )
    {
        // These defaults describe the not-found case: attachment id 0, unlocked, accessible and
        // lockpointDisabled true. They reach the result unchanged when al is null.
        boolean foundRequestedFile = false;
        long attachmentId = 0;
        String filename = null;
        boolean locked = false;
        String lockOwner = null;
        String lockOwnerDisplayName = null;
        boolean accessibleToCurrentUser = true;
        String lockWarningMessageHtml = null;
        Date lockedDate = null;
        String localizedLockedDate = null;
        boolean lockpointDisabled = true;
        String renderedLockStatusHtml = null;
        boolean notificationRequested = false;

        // A development license gives "D", otherwise a noncommercial one gives "N", otherwise "S".
        // Development is checked first, so a license reporting both kinds yields "D".
        String licenseType = licenseManager.isDevelopmentLicense() ? "D" : licenseManager.isNoncommercialLicense() ? "N" : "S";

        if (al != null)
        {
            foundRequestedFile = true;
            // The content id parameter is overwritten with the lock's container id, so the
            // caller's value is reported only when no lock is given.
            contentEntityObject = al.getContainerId();
            attachmentId = al.getAttachmentId();
            filename = al.getFileName();
            locked = lockHelper.isLockedByAnyone(al);
            ConfluenceUser lockOwnerUser = lockHelper.getLockOwnerUser(al);
            lockOwner = lockOwnerUser == null ? null : lockOwnerUser.getName();
            // A missing owner becomes "", which also lets the equalsIgnoreCase call below run
            // without a null check.
            lockOwner = (lockOwner != null) ? lockOwner : "";
            lockOwnerDisplayName = lockOwnerUser == null ? null : lockOwnerUser.getFullName();
            lockOwnerDisplayName = (lockOwnerDisplayName != null) ? lockOwnerDisplayName : "";
            String currentUsername = currentUser != null ? currentUser.getName() : null;
            // The file is accessible when it is unlocked or when the owner name matches the
            // current user ignoring case, so owner "Alice" and user "alice" give true. A null
            // current user never matches, because equalsIgnoreCase(null) is false, so a locked
            // file is inaccessible without a user.
            accessibleToCurrentUser = !locked || lockOwner.equalsIgnoreCase(currentUsername);
            lockWarningMessageHtml = accessibleToCurrentUser ? "" : lockHelper.renderLockWarningAsHtml(al);
            lockedDate = lockHelper.getLockDate(al);
            localizedLockedDate = format.format(lockedDate);
            lockpointDisabled = !spaceAttributesManager.isLockpointEnabledInSpace(al.getAttachment());
            renderedLockStatusHtml = attachmentHtmlLockStatusGenerator.getAttachmentColumnHtmlFromAugmentedLock(al, currentUser);
            // True only for a signed-in user who is on the notification list of a file locked by
            // someone else. The && chain skips the LockHelper and LockManager calls when
            // currentUser is null.
            notificationRequested = currentUser != null && lockHelper.isLockedByAnotherUser(al, currentUser) && lockManager.notificationListContains(al, currentUser);
            // Masking overrides every computed lock field, including the caller's
            // hasLockAndUnlockPermission. It keeps foundRequestedFile, the ids and the filename,
            // so the client still sees that the attachment exists.
            if (!isPageAccessibleToCurrentUser)
            {
                lockOwner = "";
                lockOwnerDisplayName = "";
                locked = false;
                accessibleToCurrentUser = true;
                lockWarningMessageHtml = "";
                lockedDate = null;
                localizedLockedDate = null;
                lockpointDisabled = true;
                hasLockAndUnlockPermission = false;
                renderedLockStatusHtml = null;
                notificationRequested = false;
            }
        }

        return new AttachmentStatusImpl(requestedFileName, foundRequestedFile, contentEntityObject, attachmentId,
                filename, locked, lockOwner, lockOwnerDisplayName, lockWarningMessageHtml, accessibleToCurrentUser,
                lockedDate, localizedLockedDate, lockpointDisabled, hasLockAndUnlockPermission, licenseType, renderedLockStatusHtml, notificationRequested);
    }
}
