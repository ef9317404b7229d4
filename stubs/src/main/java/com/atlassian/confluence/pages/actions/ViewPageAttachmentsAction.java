/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.host.HostWebItems;
import com.atlassian.confluence.pages.Attachment;
import java.util.List;
import java.util.Map;
import com.atlassian.xwork.FileUploadUtils;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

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
        MultiPartRequestWrapper multipart = FileUploadUtils.unwrapMultiPartRequest(getCurrentRequest());
        if (multipart != null) {
            multipart.getErrors().forEach(error -> addActionError(error.getDefaultMessage()));
        }
    }

    @Override
    public String execute() {
        if (getPage() == null) {
            return ERROR;
        }
        MultiPartRequestWrapper multipart = FileUploadUtils.unwrapMultiPartRequest(getCurrentRequest());
        if (multipart != null) {
            AttachmentUploads.attachAll(multipart, getPage(), attachmentManager);
        }
        return SUCCESS;
    }

    protected HttpServletRequest getCurrentRequest() {
        return ServletActionContext.getRequest();
    }
}
