package com.normevio.lockpoint;

/**
 * The rows whose ATTACHMENT_ID is the given value.
 */
public class AttachmentIdQuery extends ContentQuery {

    public AttachmentIdQuery(long attachmentId) {
        super("ATTACHMENT_ID = ?", attachmentId);
    }
}
