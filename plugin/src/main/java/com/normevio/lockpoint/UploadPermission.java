package com.normevio.lockpoint;

/**
 * Whether an upload may replace an attachment, and if not, why: the message for a page (HTML, as
 * action errors and the drag-and-drop error list show it) and as plain text.
 */
public class UploadPermission {

    public static final UploadPermission ALLOWED = new UploadPermission(true, null, null);

    private final boolean allowed;
    private final String messageHtml;
    private final String messagePlain;

    public UploadPermission(boolean allowed, String messageHtml, String messagePlain) {
        this.allowed = allowed;
        this.messageHtml = messageHtml;
        this.messagePlain = messagePlain;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getMessage() {
        return messageHtml;
    }

    @Override
    public String toString() {
        return allowed ? "allowed" : messagePlain;
    }
}
