/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.AttachmentUploads;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Confluence's token-auth attachment data at /rest/token-auth/api/content/{page}/child/attachment/
 * {id}/data: the request body becomes a new version of the attachment.
 */
public class AttachmentDataServlet extends HttpServlet {
    private final MemoryAttachmentManager attachments;

    public AttachmentDataServlet(MemoryAttachmentManager attachments) {
        this.attachments = attachments;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
        Attachment previous = null;
        if (parts.length == 6 && parts[2].equals("child") && parts[3].equals("attachment") && parts[5].equals("data")) {
            try {
                previous = attachments.getAttachment(Long.parseLong(parts[4]));
            } catch (NumberFormatException e) {
                previous = null;
            }
        }
        if (previous == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        AttachmentUploads.store(attachments, previous.getContainer(), previous.getFileName(), request.getInputStream());
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
