/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;

/**
 * Confluence's attachment properties: shows an attachment's name and page, and saves a new file name
 * or moves it to another page, named "SPACEKEY:Title" or by the title alone in the same space.
 */
public class MoveAttachmentAction extends AbstractPageAwareAction {
    private String fileName;
    private Integer version;
    private String newFileName;
    private String newParentPage;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public void setNewParentPage(String newParentPage) {
        this.newParentPage = newParentPage;
    }

    public String getNewParentPage() {
        return newParentPage;
    }

    /** The named version, or the latest; null when the page has no such attachment. */
    public Attachment getAttachment() {
        if (version != null) {
            return attachmentManager.getAttachment(getPage(), fileName, version);
        }
        return attachmentManager.getAttachment(getPage(), fileName);
    }

    /** The page's space; null without a page. */
    public Space getSpace() {
        return getPage() == null ? null : getPage().getSpace();
    }

    public String doDefault() {
        return getAttachment() == null ? ERROR : INPUT;
    }

    @Override
    public String execute() throws Exception {
        Attachment attachment = getAttachment();
        if (attachment == null) {
            addActionError("The attachment " + fileName + " was not found.");
            return ERROR;
        }
        ContentEntityObject target = getPage();
        if (newParentPage != null && !newParentPage.isEmpty()) {
            int colon = newParentPage.indexOf(':');
            String spaceKey = colon < 0 ? getPage().getSpaceKey() : newParentPage.substring(0, colon);
            target = pageManager.getPage(spaceKey, newParentPage.substring(colon + 1));
            if (target == null) {
                addActionError("The page " + newParentPage + " was not found.");
                return ERROR;
            }
        }
        String name = newFileName == null || newFileName.isEmpty() ? attachment.getFileName() : newFileName;
        attachmentManager.moveAttachment(attachment, name, target);
        return SUCCESS;
    }
}
