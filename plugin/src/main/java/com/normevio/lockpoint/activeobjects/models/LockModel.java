/*
 * In-memory lock state for one attachment, built either as an unlocked placeholder or with lock
 * details, including from a LockEntity row; the setters let callers change every field except the
 * attachment id.
 */
package com.normevio.lockpoint.activeobjects.models;

import com.normevio.lockpoint.activeobjects.entities.LockEntity;

public class LockModel {
    private final long attachmentId;
    private long spaceId;
    private boolean locked = false;
    private String owner;
    private long lockedDate;
    private boolean lockedWithWebDav;
    private boolean sentWarningEmail;
    private String notifications;

    /**
     * Unlocked model: locked stays false, owner and notifications stay null, and lockedDate and
     * both flags keep their zero defaults until the setters fill them.
     */
    public LockModel(long attachmentId, long spaceId) {
        this.attachmentId = attachmentId;
        this.spaceId = spaceId;
    }

    /**
     * Any model built with lock details starts with locked set to true.
     */
    public LockModel(long attachmentId, long spaceId, String owner, long lockedDate, boolean lockedWithWebDav, boolean sentWarningEmail, String notifications) {
        this(attachmentId, spaceId);

        this.locked = true;
        this.owner = owner;
        this.lockedDate = lockedDate;
        this.lockedWithWebDav = lockedWithWebDav;
        this.sentWarningEmail = sentWarningEmail;
        this.notifications = notifications;
    }

    /**
     * A stored row stands for a held lock, so this goes through the locked constructor and the
     * model always starts locked.
     */
    public LockModel(LockEntity entity) {
        this(entity.getAttachmentId(), entity.getSpaceId(), entity.getOwner(), entity.getLockedDate(), entity.getLockedWithWebDav(), entity.getSentWarningEmail(), entity.getNotifications());
    }

    public boolean isLocked() {
        return locked;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public String getOwner() {
        return owner;
    }

    public long getLockedDate() {
        return lockedDate;
    }

    public boolean isLockedWithWebDav() {
        return lockedWithWebDav;
    }

    public boolean isSentWarningEmail() {
        return sentWarningEmail;
    }

    public String getNotifications() {
        return notifications;
    }

    public void setSpaceId(long spaceId) {
        this.spaceId = spaceId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setLockedDate(long lockedDate) {
        this.lockedDate = lockedDate;
    }

    public void setLockedWithWebDav(boolean lockedWithWebDav) {
        this.lockedWithWebDav = lockedWithWebDav;
    }

    public void setSentWarningEmail(boolean sentWarningEmail) {
        this.sentWarningEmail = sentWarningEmail;
    }

    public void setNotifications(String notifications) {
        this.notifications = notifications;
    }

    /**
     * The only way to change locked after construction; it leaves owner, date and the other fields
     * as they are.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
