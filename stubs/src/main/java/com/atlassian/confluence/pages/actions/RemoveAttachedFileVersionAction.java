/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Attachment;

/** Confluence's removal of one version of an attachment, named by the page, file name and version. */
public class RemoveAttachedFileVersionAction extends AbstractPageAwareAction {
    private String fileName;
    private int version;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String execute() {
        Attachment attachment = attachmentManager.getAttachment(getPage(), fileName, version);
        if (attachment == null) {
            return ERROR;
        }
        attachmentManager.removeAttachmentVersionFromServer(attachment);
        return SUCCESS;
    }
}
