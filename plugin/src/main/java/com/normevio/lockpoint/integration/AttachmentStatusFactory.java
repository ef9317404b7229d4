/*
 * Assembles one AttachmentStatus snapshot from a lock record, the requesting user, and license and
 * permission flags supplied by the caller. With no lock it returns a not-found status that echoes
 * the caller's container id and requested name, with defaults elsewhere. Otherwise it reads the
 * owner, lock date, space enablement, column HTML and notification state through the lock helper
 * and managers. An invalid license then clears the lock-related fields, so callers see an
 * unlocked, disabled status.
 */
package com.normevio.lockpoint.integration;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;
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
public class AttachmentStatusFactory {

    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager licenseManager;
    private final LockManager lockManager;
    private final LockHelper lockHelper;
    private final AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator;

    @Inject
    public AttachmentStatusFactory(
            final SpaceAttributesManager spaceAttributesManager,
            final SimpleLicenseManager licenseManager,
            final LockManager lockManager,
            final LockHelper lockHelper,
            final AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator) {
        this.spaceAttributesManager = spaceAttributesManager;
        this.licenseManager = licenseManager;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
        this.attachmentHtmlLockStatusGenerator = attachmentHtmlLockStatusGenerator;
    }


    /**
     * hasViewPermission is not final because an invalid license overrides it to false.
     * requestedFileName is always echoed back, while fileName below comes only from the lock.
     */
    public AttachmentStatus createAttachmentStatus (
            final ConfluenceUser user,
            final long containerId,
            final String requestedFileName,
            final AttachmentLockInfo lock,
            final boolean hasValidLicense,
            boolean hasViewPermission,
            final NullAcceptingDateFormat dateTimeFormat
    ){
        // A null lock is the only signal that the attachment was not found. The defaults below are
        // what a not-found status reports: unlocked, user treated as owner, Lockpoint disabled,
        // and attachment id 0.
        boolean attachmentFound = lock != null;
        long tmpContainerId = containerId;
        long attachmentId = 0;
        String fileName = null;
        boolean isLocked = false;
        String lockOwnerUsername = null;
        String lockOwnerFullName = null;
        boolean isUserLockOwner = true;
        boolean notifyEnabled = false;
        String lockInfo = null;
        Date lockDate = null;
        String formattedLockDate = null;
        boolean lockpointDisabled = true;
        // Produces a one-letter license code. Development takes priority over noncommercial, and
        // every other license reports "S".
        String licenseType = licenseManager.isDevelopmentLicense() ? "D" : (licenseManager.isNoncommercialLicense() ? "N" : "S");
        String attachmentColumnContents = null;

        if (!attachmentFound) {
            //Attachment doesn't exist
            tmpContainerId = containerId;
        }
        else { //attachment exists

            // Once found, the container id comes from the lock, so the containerId argument only
            // matters in the not-found case.
            tmpContainerId = lock.getContainerId();
            attachmentId = lock.getAttachmentId();
            fileName = lock.getFileName();

            isLocked = lockHelper.isLockedByAnyone(lock);
            final ConfluenceUser lockOwnerUser = lockHelper.getLockOwnerUser(lock);
            lockOwnerUsername = lockOwnerUser != null ? lockOwnerUser.getName() : null;
            // Owner name and full name are normalised to empty strings. This keeps the
            // equalsIgnoreCase below from throwing, and a found status never carries null for
            // either.
            lockOwnerUsername = lockOwnerUsername == null ? "" : lockOwnerUsername;

            lockOwnerFullName = lockOwnerUser != null ? lockOwnerUser.getFullName() : null;
            lockOwnerFullName = lockOwnerFullName == null ? "" : lockOwnerFullName;

            String givenUserName = user != null ? user.getName() : null;
            // The user counts as owner whenever the file is not locked. Otherwise names are
            // compared ignoring case, so owner "Alice" and user "alice" gives true. A null user
            // name never matches a locked file's owner.
            isUserLockOwner = !isLocked || lockOwnerUsername.equalsIgnoreCase(givenUserName);
            // The warning HTML is rendered only for someone other than the owner; owners get an
            // empty string.
            lockInfo =  isUserLockOwner ? "" : lockHelper.renderLockWarningAsHtml(lock);
            lockDate = lockHelper.getLockDate(lock);
            formattedLockDate = dateTimeFormat.format(lockDate);

            // The disabled flag is the inverse of the space-level enablement looked up for this
            // attachment.
            lockpointDisabled = !(spaceAttributesManager.isLockpointEnabledInSpace(lock.getAttachment()));

            attachmentColumnContents = attachmentHtmlLockStatusGenerator.getAttachmentColumnHtmlFromAugmentedLock(lock, user);

            //Notify is true if the file is locked by another user and the user is on the lock's notification list
            notifyEnabled = user != null && lockHelper.isLockedByAnotherUser(lock, user) && lockManager.notificationListContains(lock, user);

            // Without a valid license the status is reduced to an unlocked, disabled view. Owner
            // name, lock warning, dates, column HTML and notification are cleared, and view
            // permission is forced false. The found flag, ids and file name are kept.
            if (!hasValidLicense) {
                lockOwnerUsername = "";
                isLocked = false;
                isUserLockOwner = true;
                lockInfo = "";
                lockDate = null;
                formattedLockDate = null;
                lockpointDisabled = true;
                hasViewPermission = false;

                attachmentColumnContents = null;
                notifyEnabled = false;
            }
        }

        // Arguments are positional and must follow AttachmentStatusImpl's constructor order.
        // requestedFileName and fileName are separate values: the caller's name and the lock's
        // name.
        return new AttachmentStatusImpl(requestedFileName, attachmentFound, tmpContainerId, attachmentId, fileName, isLocked,
                lockOwnerUsername, lockOwnerFullName, lockInfo, isUserLockOwner, lockDate, formattedLockDate,
                lockpointDisabled, hasViewPermission, licenseType, attachmentColumnContents, notifyEnabled);

    }

}
