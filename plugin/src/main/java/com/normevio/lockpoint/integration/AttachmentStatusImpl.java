package com.normevio.lockpoint.integration;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * Transport object returning all state pertaining to (visibility of) whether a file is
 * locked, who locked it, etc. <em>Should contain no business logic</em>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AttachmentStatusImpl implements AttachmentStatus
{
    // All fields carry @XmlElement, so JAXB serialises by field, with element names taken from the
    // field names.
    @XmlElement
    private String requestedFilename;
    @XmlElement
    private boolean foundRequestedFile;
    @XmlElement
    private long contentEntityObject;
    @XmlElement
    private long attachmentId;
    @XmlElement
    private String filename;
    @XmlElement
    private boolean locked;
    @XmlElement
    private String lockOwner;
    @XmlElement
    private String lockOwnerDisplayName;
    @XmlElement
    private String lockWarningMessageHtml;
    @XmlElement
    private boolean accessibleToCurrentUser;
    @XmlElement
    private Date lockedDate;
    @XmlElement
    private String localizedLockedDate;
    @XmlElement
    private boolean lockpointDisabled;
    @XmlElement
    private boolean hasLockAndUnlockPermission;
    @XmlElement
    private String licenseType;
    @XmlElement
    private String renderedLockStatusHtml;
    @XmlElement
    private boolean notificationRequested;

    // no-argument constructor for JAXB
    public AttachmentStatusImpl() {
    }

    // Package-private, so only this package builds populated instances. Many adjacent parameters
    // share a type, so the argument order must match the factory call exactly.
    AttachmentStatusImpl(String requestedFilename,
                 boolean foundRequestedFile,
                 long contentEntityObject,
                 long attachmentId,
                 String filename,
                 boolean locked,
                 String lockOwner,
                 String lockOwnerDisplayName,
                 String lockWarningMessageHtml,
                 boolean accessibleToCurrentUser,
                 Date lockedDate,
                 String localizedLockedDate,
                 boolean lockpointDisabled,
                 boolean hasLockAndUnlockPermission,
                 String licenseType,
                 String renderedLockStatusHtml,
                 boolean notificationRequested) {
        this.requestedFilename = requestedFilename;
        this.foundRequestedFile = foundRequestedFile;
        this.contentEntityObject = contentEntityObject;
        this.attachmentId = attachmentId;
        this.filename = filename;
        this.locked = locked;
        this.lockOwner = lockOwner;
        this.lockOwnerDisplayName = lockOwnerDisplayName;
        this.lockWarningMessageHtml = lockWarningMessageHtml;
        this.accessibleToCurrentUser = accessibleToCurrentUser;
        this.lockedDate = lockedDate;
        this.localizedLockedDate = localizedLockedDate;
        this.lockpointDisabled = lockpointDisabled;
        this.hasLockAndUnlockPermission = hasLockAndUnlockPermission;
        this.licenseType = licenseType;
        this.renderedLockStatusHtml = renderedLockStatusHtml;
        this.notificationRequested = notificationRequested;
    }

    /**
     * @return The filename requested when the status was queried.
     */
    public String getRequestedFilename()
    {
        return requestedFilename;
    }

    /**
     * @return True if a lock record for the requested file was found
     */
    public Boolean getFoundRequestedFile() { return foundRequestedFile; }

    /**
     * @return The id of the content containing the file, or the requested content id if the file was not found.
     */
    public long getContentEntityObject()
    {
        return contentEntityObject;
    }

    /**
     * @return The id of the attachment, if found.
     */
    public long getAttachmentId()
    {
        // 0 when no lock record was found.
        return attachmentId;
    }

    /**
     * @return The user-level name of the file that the server resolved from the requested filename
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * @return True if the file exists and it is currently locked by a user
     */
    public Boolean isLocked() { return locked; }

    /**
     * @return The username of the user who currently has the lock, or an empty string if there is no lock.
     */
    public String getLockOwner()
    {
        // Null, not empty, when no lock record was found. Empty when lock details were hidden from
        // the user.
        return lockOwner;
    }

    /**
     * @return The full/display name of the user who currently has the lock, or an empty string if there is no lock.
     */
    public String getLockOwnerDisplayName()
    {
        // Null when no lock record was found.
        return lockOwnerDisplayName;
    }

    /**
     * @return true if the file is not locked or is locked by the current user
     */
    public Boolean isAccessibleToCurrentUser() {
        // Also true when no lock record was found or lock details were hidden.
        return accessibleToCurrentUser;
    }

    /**
     * @return HTML warning shown when the file is locked by another user, or an empty string
     */
    public String getLockWarningMessageHtml() {
        // Null when no lock record was found.
        return lockWarningMessageHtml;
    }

    /**
     * @return the timestamp the lock was made
     */
    public Date getLockedDate() {
        // Null when no lock record was found or lock details were hidden.
        return lockedDate;
    }

    // Produced by the caller-supplied format. Null under the same conditions as the locked date.
    public String getLocalizedLockedDate() {
        return localizedLockedDate;
    }

    /**
     * @return true if LockPoint is not enabled in the attached page's space
     */
    public Boolean isLockpointDisabled() {
        // Defaults to true when no lock record was found, and forced true when lock details are
        // hidden.
        return lockpointDisabled;
    }

    /**
     * @return true if the current user may lock and unlock the file
     */
    public Boolean hasLockAndUnlockPermission() {
        // Forced false when page permissions hide lock details.
        return hasLockAndUnlockPermission;
    }

    /**
     * @return either 'S', 'D' or 'N', identifying the current license type
     */
    public String getLicenseType() {
        return licenseType;
    }

    // Null when no lock record was found or lock details were hidden.
    public String getRenderedLockStatusHtml() {
        return renderedLockStatusHtml;
    }

    // False for an anonymous user and whenever lock details are hidden.
    public boolean isNotificationRequested() {
        return notificationRequested;
    }
}
