/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AttachmentUploads;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Confluence's WebDAV for attachments at /plugins/servlet/confluence/default/Global/{space}/{page
 * title}/{file}: LOCK hands out a lock token, UNLOCK with a Lock-Token header releases it, PUT
 * stores a new version, COPY and MOVE copy or rename within the page, DELETE removes the
 * attachment.
 */
public class WebDavServlet extends HttpServlet {
    private static final String ROOT = "/plugins/servlet/confluence/default/Global/";

    private final MemoryPageManager pages;
    private final MemoryAttachmentManager attachments;

    public WebDavServlet(MemoryPageManager pages, MemoryAttachmentManager attachments) {
        this.pages = pages;
        this.attachments = attachments;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] target = parts(request.getRequestURI());
        Page page = target == null ? null : pages.getPage(target[0], target[1]);
        Attachment attachment = page == null ? null : attachments.getAttachment(page, target[2]);
        switch (request.getMethod()) {
            case "LOCK":
                if (attachment == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                request.getInputStream().readAllBytes();
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/xml");
                response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prop xmlns=\"DAV:\"><lockdiscovery>"
                        + "<activelock><locktype><write/></locktype><lockscope><exclusive/></lockscope>"
                        + "<timeout>Second-3600</timeout><locktoken><href>opaquelocktoken:" + UUID.randomUUID()
                        + "</href></locktoken></activelock></lockdiscovery></prop>").getBytes(StandardCharsets.UTF_8));
                return;
            case "UNLOCK":
                // Without a Lock-Token header there is no lock to release: 400, as WebDAV has it.
                response.setStatus(attachment == null ? HttpServletResponse.SC_NOT_FOUND
                        : request.getHeader("Lock-Token") == null ? HttpServletResponse.SC_BAD_REQUEST
                        : HttpServletResponse.SC_NO_CONTENT);
                return;
            case "PUT":
                if (page == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                AttachmentUploads.store(attachments, page, target[2], request.getInputStream());
                response.setStatus(attachment == null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
                return;
            case "COPY":
            case "MOVE":
                String[] destination = parts(URI.create(request.getHeader("Destination")).getRawPath());
                if (attachment == null || destination == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                if (request.getMethod().equals("MOVE")) {
                    attachment.setFileName(destination[2]);
                } else {
                    AttachmentUploads.store(attachments, page, destination[2],
                            new ByteArrayInputStream(attachments.getAttachmentData(attachment)));
                }
                response.setStatus(HttpServletResponse.SC_CREATED);
                return;
            case "DELETE":
                if (attachment == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                attachments.removeAttachmentFromServer(attachment);
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            default:
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /** Space key, page title and file name of a WebDAV path; null for any other path. */
    private static String[] parts(String uri) {
        String path = URLDecoder.decode(uri, StandardCharsets.UTF_8);
        if (!path.startsWith(ROOT)) {
            return null;
        }
        String[] parts = path.substring(ROOT.length()).split("/");
        return parts.length == 3 ? parts : null;
    }
}
