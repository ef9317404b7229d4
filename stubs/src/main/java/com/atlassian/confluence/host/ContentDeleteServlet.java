/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Confluence's DELETE /rest/api/content/{id} for attachments: removes every version. */
public class ContentDeleteServlet extends HttpServlet {
    private final MemoryAttachmentManager attachments;
    private final SeedPermissionManager permissions;

    public ContentDeleteServlet(MemoryAttachmentManager attachments, SeedPermissionManager permissions) {
        this.attachments = attachments;
        this.permissions = permissions;
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Attachment attachment;
        try {
            attachment = attachments.getAttachment(Long.parseLong(request.getPathInfo().substring(1)));
        } catch (RuntimeException e) {
            attachment = null;
        }
        if (attachment == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (!permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.REMOVE, attachment)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            attachments.removeAttachmentFromServer(attachment);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
}
