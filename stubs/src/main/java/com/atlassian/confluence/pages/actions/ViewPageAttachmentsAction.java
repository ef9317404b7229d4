/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.host.HostWebItems;
import com.atlassian.confluence.pages.Attachment;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.ServletActionContext;

/** Confluence's attachments view of a page; on a multipart request, execute() attaches the uploaded files. */
public class ViewPageAttachmentsAction extends AbstractPageAwareAction {
    /** The latest version of each of the page's attachments, by file name. */
    public List<Attachment> getLatestVersionsOfAttachments() {
        return attachmentManager.getLatestVersionsOfAttachments(getPage());
    }

    /** What the attachment's web items are drawn for: the attachment, its page and the user. */
    public Map<String, Object> getWebInterfaceContext(Attachment attachment) {
        return HostWebItems.context(attachment, getPage(), getAuthenticatedUser());
    }

    /** Shows the page's attachments. */
    public String doDefault() {
        return INPUT;
    }

    @Override
    public void validate() {
        validateUpload();
    }

    /** Reports the errors of the upload, if any. */
    protected void validateUpload() {
        AttachmentUploads upload = AttachmentUploads.of(getCurrentRequest());
        if (upload != null) {
            upload.getErrors().forEach(this::addActionError);
        }
    }

    @Override
    public String execute() {
        if (getPage() == null) {
            return ERROR;
        }
        AttachmentUploads upload = AttachmentUploads.of(getCurrentRequest());
        if (upload != null) {
            upload.attachAll(getPage(), attachmentManager);
        }
        return SUCCESS;
    }

    /** The request of the running action: XWork 1's on a host before 8.0, else Struts'. */
    protected HttpServletRequest getCurrentRequest() {
        HttpServletRequest xworkRequest = com.opensymphony.webwork.ServletActionContext.getRequest();
        return xworkRequest != null ? xworkRequest : ServletActionContext.getRequest();
    }
}
