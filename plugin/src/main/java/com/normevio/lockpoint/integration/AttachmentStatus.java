/*
 * Read-only view of an attachment's lock status, filled by AttachmentStatusFactory. Most flags are
 * boxed Boolean, while isNotificationRequested returns a primitive boolean.
 */
package com.normevio.lockpoint.integration;

import java.util.Date;

public interface AttachmentStatus
{
    String getRequestedFilename();

    Boolean getFoundRequestedFile();

    String getFilename();

    long getContentEntityObject();

    long getAttachmentId();

    Boolean isLocked();

    String getLockOwner();

    String getLockOwnerDisplayName();

    Boolean isAccessibleToCurrentUser();

    String getLockWarningMessageHtml();

    Date getLockedDate();

    String getLocalizedLockedDate();

    Boolean isLockpointDisabled();

    Boolean hasLockAndUnlockPermission();

    String getLicenseType();

    String getRenderedLockStatusHtml();

    boolean isNotificationRequested();
}
