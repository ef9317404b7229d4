/*
 * Wraps a Confluence attachment together with the lock record that applies to it, reading ID, file
 * name, space and container straight from the attachment and lock state from the model. The
 * attachment is fixed at construction, while the lock model can be replaced later.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.models.LockModel;

import jakarta.annotation.Nonnull;

// Pairs an attachment with its lock model.
//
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
    public final Attachment getAttachment() { return attachment; }
    @Nonnull
    public final LockModel getLockModel() { return lockModel; }
    public final void setLockModel(@Nonnull LockModel model) { lockModel = model; }

    public final Long getAttachmentId() { return attachment.getId(); }
    public final String getFileName() { return attachment.getFileName(); }
    public final Space getSpace() { return attachment.getSpace(); }

    @Nonnull
    public final ContentEntityObject getContainer() {
        // A null container becomes an IllegalArgumentException naming the attachment ID, so
        // getContainerId throws the same way instead of failing with a NullPointerException.
        var container = attachment.getContainer();
        if (container == null)
            throw new IllegalArgumentException(
                "Attachment " + attachment.getId() + " does not have a container");
        return container;
    }

    public final long getContainerId() {
        return getContainer().getId();
    }

    public final boolean isLocked() {
        return lockModel.isLocked();
    }

    @Override
    public String toString() {
        return "AL(attachmentId=" + attachment.getId() + ", owner=" + lockModel.getOwner() + ")";
    }
}
