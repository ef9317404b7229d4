/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;

/** Confluence's removal of an attachment, all its versions, named by the page and its file name. */
public class RemoveAttachedFileAction extends AbstractPageAwareAction {
    private String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The latest version; null when the page has no attachment of the name. */
    public Attachment getAttachment() {
        AbstractPage page = getPage();
        return page == null || fileName == null ? null : attachmentManager.getAttachment(page, fileName);
    }

    public Space getSpace() {
        AbstractPage page = getPage();
        return page == null ? null : page.getSpace();
    }

    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.REMOVE, getAttachment());
    }

    /** The confirmation asked before a removal: nothing is removed. */
    @Override
    public String execute() {
        return getAttachment() == null ? ERROR : SUCCESS;
    }

    /** The removal, which the json package's action runs. */
    public String doRemove() {
        Attachment attachment = getAttachment();
        if (attachment == null) {
            return ERROR;
        }
        attachmentManager.removeAttachmentFromServer(attachment);
        return SUCCESS;
    }
}
