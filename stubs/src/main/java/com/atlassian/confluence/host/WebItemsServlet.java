/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The links Confluence would render in a section for an attachment: at /plugins/webitems?section=
 * {section}&attachmentId={id}, the keys of the enabled plug-in's web items whose conditions all
 * pass for the logged-in user, as a JSON array.
 */
public class WebItemsServlet extends HttpServlet {
    private final HostWebItems webItems;
    private final MemoryAttachmentManager attachments;

    public WebItemsServlet(HostWebItems webItems, MemoryAttachmentManager attachments) {
        this.webItems = webItems;
        this.attachments = attachments;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Attachment attachment = attachments.getAttachment(Long.parseLong(request.getParameter("attachmentId")));
        Map<String, Object> context = HostWebItems.context(attachment,
                attachment == null ? null : attachment.getContainer(), AuthenticatedUserThreadLocal.get());
        response.setContentType("application/json");
        response.getWriter().write(webItems.getDisplayableItems(request.getParameter("section"), context).stream()
                .map(item -> "\"" + item.getKey() + "\"").collect(Collectors.joining(",", "[", "]")));
    }
}
