/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.interceptor.ServletRequestAware;

/** Confluence's upload of files to the content named by the contentId parameter. */
public class AttachFileAction extends ConfluenceActionSupport implements ServletRequestAware,
        com.opensymphony.webwork.interceptor.ServletRequestAware {
    private ContentEntityManager contentEntityManager;
    private AttachmentManager attachmentManager;
    private HttpServletRequest request;

    public void setContentEntityManager(ContentEntityManager contentEntityManager) {
        this.contentEntityManager = contentEntityManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /** Needs existing content and a multipart request without upload errors. */
    @Override
    public void validate() {
        if (getContent() == null) {
            addActionError("No content has the id " + request.getParameter("contentId"));
        }
        AttachmentUploads upload = AttachmentUploads.of(request);
        if (upload == null) {
            addActionError("The request has no files");
        } else {
            upload.getErrors().forEach(this::addActionError);
        }
    }

    @Override
    public String execute() {
        ContentEntityObject content = getContent();
        AttachmentUploads upload = AttachmentUploads.of(request);
        if (content == null || upload == null) {
            return ERROR;
        }
        upload.attachAll(content, attachmentManager);
        return SUCCESS;
    }

    /** Null when the contentId parameter is missing, not a number, or names no content. */
    private ContentEntityObject getContent() {
        try {
            return contentEntityManager.getById(Long.parseLong(request.getParameter("contentId")));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
