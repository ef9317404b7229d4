/*
 * Builds the status of one attachment from its lock record, the lock helper and manager, the space
 * settings and the license, and packs it into an AttachmentStatusImpl. Without a lock record it
 * returns a not-found status that keeps the requested file name and content id, but marks
 * Lockpoint disabled and the file accessible. When the caller passes visible as false, every lock
 * detail is blanked, so the result looks like an unlocked file in a disabled space, while the ids
 * and filename stay.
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

import jakarta.inject.Inject;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Service that constructs AttachmentStatus objects.
 */
@Component
public class AttachmentStatusFactory {

    private final SpaceAttributesManager spaceAttributesManager;
    private final SimpleLicenseManager licenseManager;
    private final LockManager lockManager;
    private final LockHelper lockHelper;
    private final AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator;

    @Inject
    public AttachmentStatusFactory(SpaceAttributesManager spaceAttributesManager, SimpleLicenseManager licenseManager,
                                   LockManager lockManager, LockHelper lockHelper, AttachmentHtmlLockStatusGenerator attachmentHtmlLockStatusGenerator) {
        this.spaceAttributesManager = spaceAttributesManager;
        this.licenseManager = licenseManager;
        this.lockManager = lockManager;
        this.lockHelper = lockHelper;
        this.attachmentHtmlLockStatusGenerator = attachmentHtmlLockStatusGenerator;
    }

    /**
     * Creates an AttachmentStatus implementation and returns it.
     */
    public AttachmentStatus createAttachmentStatus(ConfluenceUser user, long contentEntityObject, String requestedFilename, AttachmentLock attachmentLock, boolean visible, boolean hasLockAndUnlockPermission, NullAcceptingDateFormat longDateFormat) {
        String filename = null;
        String lockOwner = null;
        String lockOwnerDisplayName = null;
        String lockWarningMessageHtml = null;
        Date lockedDate = null;
        String localizedLockedDate = null;
        boolean foundRequestedFile;
        long contentId;
        long attachmentId;
        boolean locked;
        boolean lockpointDisabled;
        boolean accessibleToCurrentUser;
        // D for a development license, which wins even if the license is also non-commercial; N
        // for non-commercial; S otherwise.
        String licenseType = licenseManager.isDevelopmentLicense() ? "D" : (licenseManager.isNoncommercialLicense() ? "N" : "S");
        String renderedLockStatusHtml;
        boolean notificationRequested;

        // Modify depending on whether we found anything or not
        if (attachmentLock == null) {
            // Without a lock record, contentId falls back to the id passed in and attachmentId is
            // 0, and filename, owner and dates stay null.
            foundRequestedFile = false;
            contentId = contentEntityObject;
            attachmentId = 0L;
            locked = false;
            lockpointDisabled = true;
            accessibleToCurrentUser = true;
            renderedLockStatusHtml = null;
            notificationRequested = false;
        } else {
            foundRequestedFile = true;
            contentId = attachmentLock.getContentId();
            attachmentId = attachmentLock.getAttachmentId();
            filename = attachmentLock.getFilename();
            locked = lockHelper.isLockedByAnyone(attachmentLock);
            ConfluenceUser lockOwnerUser = lockHelper.getLockOwnerUser(attachmentLock);
            // Owner name and display name fall back to the empty string rather than null, so the
            // equalsIgnoreCase call below always has a receiver even when the lock has no owner.
            lockOwner = (lockOwnerUser != null) ? lockOwnerUser.getName() : null;
            lockOwner = (lockOwner != null) ? lockOwner : "";
            lockOwnerDisplayName = (lockOwnerUser != null) ? lockOwnerUser.getFullName() : null;
            lockOwnerDisplayName = (lockOwnerDisplayName != null) ? lockOwnerDisplayName : "";
            String userName = user != null ? user.getName() : null;
            // Unlocked files are always accessible; a locked file is accessible only when its
            // owner matches the user's name, ignoring case, so owner Alice and user alice gives
            // true. An anonymous user, whose name is null, never matches.
            accessibleToCurrentUser = !locked || lockOwner.equalsIgnoreCase(userName);
            // Warning HTML is rendered only for users who are locked out; everyone else gets an
            // empty string.
            lockWarningMessageHtml = accessibleToCurrentUser ? "" : lockHelper.renderLockWarningAsHtml(attachmentLock);
            lockedDate = lockHelper.getLockDate(attachmentLock);
            localizedLockedDate = longDateFormat.format(lockedDate);
            lockpointDisabled = !spaceAttributesManager.isLockpointEnabledInSpace(attachmentLock.getSpaceKey());
            renderedLockStatusHtml = attachmentHtmlLockStatusGenerator.getAttachmentColumnHtmlFromAugmentedLock(attachmentLock, user);
            // True only when a logged-in user faces another user's lock and is on that lock's
            // notification list; the short-circuit order skips the manager lookup otherwise.
            notificationRequested = (user != null) && lockHelper.isLockedByAnotherUser(attachmentLock, user) && lockManager.notificationListContains(attachmentLock, user);

            // Hiding overrides everything computed above, including the caller's permission flag,
            // so a hidden lock exposes no owner, date or rendered HTML.
            if (!visible) {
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

        // Arguments must follow the constructor's order; contentId fills the field named
        // contentEntityObject.
        return new AttachmentStatusImpl(requestedFilename, foundRequestedFile,
                contentId, attachmentId, filename, locked, lockOwner,
                lockOwnerDisplayName, lockWarningMessageHtml, accessibleToCurrentUser, lockedDate,
                localizedLockedDate, lockpointDisabled, hasLockAndUnlockPermission, licenseType, renderedLockStatusHtml, notificationRequested);
    }

}
