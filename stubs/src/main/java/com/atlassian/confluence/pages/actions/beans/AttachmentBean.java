/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions.beans;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;

/** Names an attachment of a page by file name and, if given, version. */
public class AttachmentBean {
    private String fileName;
    private Integer version;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The named version, or the latest one when no version is given; null when there is none. */
    public Attachment retrieveMatchingAttachment(AbstractPage page, AttachmentManager attachmentManager) {
        return version == null
                ? attachmentManager.getAttachment(page, fileName)
                : attachmentManager.getAttachment(page, fileName, version);
    }
}
