package com.normevio.lockpoint.integration;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Date;

/**
 * AttachmentStatus implementation that combines data from multiple places.
 */
public class AttachmentStatusImpl implements AttachmentStatus {

    /**
     * File name that was specified as a parameter.
     */
    @XmlElement
    private String requestedFilename;

    /**
     * Whether we found the requested file.
     */
    @XmlElement
    private boolean foundRequestedFile;

    /**
     * Content ID as a long.
     */
    @XmlElement
    private long contentEntityObject;

    /**
     * Attachment ID.
     */
    @XmlElement
    private long attachmentId;

    /**
     * Attachment's file name.
     */
    @XmlElement
    private String filename;

    /**
     * Is this attachment locked?
     */
    @XmlElement
    private boolean locked;

    /**
     * User name of the lock owner.
     */
    @XmlElement
    private String lockOwner;

    /**
     * Full name of the lock owner.
     */
    @XmlElement
    private String lockOwnerDisplayName;

    /**
     * Message characterizing the locked attachment.
     */
    @XmlElement
    private String lockWarningMessageHtml;

    /**
     * Is the attachment accessible to the current user? Not locked or locked by that user both return true.
     */
    @XmlElement
    private boolean accessibleToCurrentUser;

    /**
     * Date the attachment was locked.
     */
    @XmlElement
    private Date lockedDate;

    /**
     * Localized date to present to user.
     */
    @XmlElement
    private String localizedLockedDate;

    /**
     * Is Lockpoint disabled for the space that contains this attachment?
     */
    @XmlElement
    private boolean lockpointDisabled;

    /**
     * Does the current user have appropriate permissions to lock or unlock attachments in this space?
     */
    @XmlElement
    private boolean hasLockAndUnlockPermission;

    /**
     * Type of license installed.
     */
    @XmlElement
    private String licenseType;

    /**
     * Attachment list "Locked" column HTML.
     */
    @XmlElement
    private String renderedLockStatusHtml;

    /**
     * Has this current user requested notification for this attachment?
     */
    @XmlElement
    private boolean notificationRequested;

    /**
     * No-argument constructor for JAXB.
     */
    public AttachmentStatusImpl() {}

    /**
     * Constructor setting all fields.
     *
     * @param requestedFilename what filename was requested
     * @param foundRequestedFile was an attachment found for the request
     * @param contentEntityObject the numeric id of the content the attachment is attached to
     * @param attachmentId the numeric id of the attachment
     * @param filename the name of the attachment
     * @param locked true if the attachment is locked by anyone
     * @param lockOwner the user name of the lock owner
     * @param lockOwnerDisplayName the full name of the lock owner
     * @param lockWarningMessageHtml the warning message about the lock, as HTML fragment
     * @param accessibleToCurrentUser true if the attachment is accessible to the current user (not locked or locked by current user)
     * @param lockedDate the Date the attachment was locked
     * @param localizedLockedDate the lockedDate, localized
     * @param lockpointDisabled true if Lockpoint is disabled in the space the attachment lives in
     * @param hasLockAndUnlockPermission true if the current user has lock/unlock permissions in the space the attachment lives in
     * @param licenseType "D" = "Development", "N" = "Non-Commercial", "S" = "Standard"
     * @param renderedLockStatusHtml attachment list "Locked" column HTML
     * @param notificationRequested has this current user requested notification for this attachment?
     */
    AttachmentStatusImpl(String requestedFilename, boolean foundRequestedFile, long contentEntityObject, long attachmentId,
                         String filename, boolean locked, String lockOwner, String lockOwnerDisplayName, String lockWarningMessageHtml,
                         boolean accessibleToCurrentUser, Date lockedDate, String localizedLockedDate, boolean lockpointDisabled,
                         boolean hasLockAndUnlockPermission, String licenseType, String renderedLockStatusHtml, boolean notificationRequested) {
        // Values are stored exactly as given, with no checks. The factory has already put "" or
        // null in place of missing lock data.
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
        // The Date is stored by reference, and the getter returns that same object.
        this.lockedDate = lockedDate;
        this.localizedLockedDate = localizedLockedDate;
        this.lockpointDisabled = lockpointDisabled;
        this.hasLockAndUnlockPermission = hasLockAndUnlockPermission;
        this.licenseType = licenseType;
        this.renderedLockStatusHtml = renderedLockStatusHtml;
        this.notificationRequested = notificationRequested;
    }

    @Override
    public String getRequestedFilename() {
        return requestedFilename;
    }

    @Override
    public Boolean getFoundRequestedFile() {
        // Boxed from a primitive field, so it is never null.
        return foundRequestedFile;
    }

    @Override
    public long getContentEntityObject() {
        // Holds a content id. The factory takes it from the lock record, or from the caller's
        // argument when no lock was found.
        return contentEntityObject;
    }

    @Override
    public long getAttachmentId() {
        // 0 when no attachment was found.
        return attachmentId;
    }

    @Override
    public String getFilename() {
        // null when no attachment was found.
        return filename;
    }

    @Override
    public Boolean isLocked() {
        // Boxed from a primitive field, so it is never null. false when the lock is hidden.
        return locked;
    }

    @Override
    public String getLockOwner() {
        // "" when the file is unlocked, the owner is unknown or the lock is hidden. null only when
        // no attachment was found.
        return lockOwner;
    }

    @Override
    public String getLockOwnerDisplayName() {
        // "" when the owner is unknown, and null when no attachment was found.
        return lockOwnerDisplayName;
    }

    @Override
    public String getLockWarningMessageHtml() {
        // "" for users who can access the file and when the lock is hidden. null when no
        // attachment was found.
        return lockWarningMessageHtml;
    }

    @Override
    public Boolean isAccessibleToCurrentUser() {
        // Boxed from a primitive field. true when nothing was found or the lock is hidden.
        return accessibleToCurrentUser;
    }

    @Override
    public Date getLockedDate() {
        // null when no attachment was found or the lock is hidden.
        return lockedDate;
    }

    @Override
    public String getLocalizedLockedDate() {
        // null when no attachment was found or the lock is hidden.
        return localizedLockedDate;
    }

    @Override
    public Boolean isLockpointDisabled() {
        // true when nothing was found or the lock is hidden, as well as for disabled spaces.
        return lockpointDisabled;
    }

    @Override
    public Boolean hasLockAndUnlockPermission() {
        // false whenever the lock is hidden, whatever the caller passed in.
        return hasLockAndUnlockPermission;
    }

    @Override
    public String getLicenseType() {
        // "D", "N" or "S", as set by the factory.
        return licenseType;
    }

    @Override
    public String getRenderedLockStatusHtml() {
        // null when no attachment was found or the lock is hidden.
        return renderedLockStatusHtml;
    }

    @Override
    public boolean isNotificationRequested() {
        // Returns a primitive boolean, unlike the other flag getters, which return Boolean.
        return notificationRequested;
    }

}
