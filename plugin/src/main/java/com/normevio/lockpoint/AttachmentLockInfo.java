/*
 * Pairs a Confluence attachment with its lock record, so callers can read the file's identity,
 * space and container alongside its lock state. The attachment is fixed at construction, but the
 * lock record can be replaced through the setter. Each convenience getter reads through to one of
 * the two objects.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.models.LockModel;

import javax.annotation.Nonnull;

public class AttachmentLockInfo {
    @Nonnull
    private final Attachment attachment;
    /**
     * Not final, unlike the attachment, so setLockModel can swap in a fresh lock record; isLocked
     * and toString read whichever record is current.
     */
    @Nonnull
    private LockModel lockModel;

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
        return attachment.getId();
    }

    public final String getFileName() {
        return attachment.getFileName();
    }

    public final Space getSpace() {
        return attachment.getSpace();
    }

    @Nonnull
    public final ContentEntityObject getContainer() {
        ContentEntityObject container = attachment.getContainer();
        // Throws instead of returning null so the @Nonnull contract holds; getContainerId goes
        // through here and throws the same IllegalArgumentException for an attachment without a
        // container.
        if (container == null) {
            throw new IllegalArgumentException("Attachment " + attachment.getId() + " does not have a container");
        }
        return container;
    }

    public final long getContainerId() {
        return getContainer().getId();
    }

    public final boolean isLocked() {
        return lockModel.isLocked();
    }

    public AttachmentLockInfo(@Nonnull Attachment attachment, @Nonnull LockModel lockModel) {
        this.attachment = attachment;
        this.lockModel = lockModel;
    }

    @Override
    public String toString() {
        // The owner comes from the current lock record, so this text changes after setLockModel.
        return "AL(attachmentId=" + attachment.getId() + ", owner=" + lockModel.getOwner() + ")";
    }
}
