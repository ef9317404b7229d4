/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Attachment;
import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import org.apache.struts2.interceptor.ServletRequestAware;

/**
 * Confluence's drag-and-drop upload: the request body is stored as the named file of the page, a
 * new version where the name is taken.
 */
public class DragAndDropUploadAction extends AbstractPageAwareAction implements ServletRequestAware {
    private HttpServletRequest request;
    private String filename;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String execute() throws IOException {
        if (getPage() == null || filename == null || !permissionManager.hasCreatePermission(
                getAuthenticatedUser(), getPage(), Attachment.class)) {
            return ERROR;
        }
        AttachmentUploads.store(attachmentManager, getPage(), filename, request.getInputStream());
        return SUCCESS;
    }
}
