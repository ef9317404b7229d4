/*
 * Pairs a Confluence attachment with its lock record so callers can read attachment details and
 * lock state from one object. The attachment is fixed at construction, while the lock record can
 * be replaced through setLockModel, so isLocked and toString reflect whichever lock record was set
 * last.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.models.LockModel;

import javax.annotation.Nonnull;

/**
 * A helper-wrapper around attachments and their locks.
 */
public class AttachmentLock {
    
    @Nonnull
    private final Attachment attachment;
    
    @Nonnull
    private LockModel lockModel;

    public AttachmentLock(@Nonnull Attachment attachment, @Nonnull LockModel lockModel) {
        this.attachment = attachment;
        this.lockModel = lockModel;
    }
    
    @Nonnull
    public final Attachment getAttachment() {
        return attachment;
    }

    @Nonnull
    public final LockModel getLockModel() {
        return lockModel;
    }

    public final void setLockModel(@Nonnull LockModel lockModel) {
        this.lockModel = lockModel;
    }
    
    public final Long getAttachmentId() {
        return this.attachment.getId();
    }
    
    public final String getFileName() {
        return this.attachment.getFileName();
    }
    
    public final Space getSpace() {
        return this.attachment.getSpace();
    }
    
    @Nonnull
    public final ContentEntityObject getContainer() {
        final ContentEntityObject entity = this.attachment.getContainer();

        // A missing container raises IllegalArgumentException instead of returning null, so
        // getContainerId never dereferences null; the message carries the attachment id for logs.
        if (entity == null) {
            throw new IllegalArgumentException("Attachment " + this.attachment.getId() + " does not have a container");
        }
        
        return entity;
    }
    
    public final long getContainerId() {
        return this.getContainer().getId();
    }
    
    public final boolean isLocked() {
    	return this.lockModel.isLocked();
    }

	public String toString() {
    	return "AL(attachmentId=" + this.attachment.getId() + ", owner=" + this.lockModel.getOwner() + ")";
    }
}
