/*
 * Supports the WebDAV filter by turning request URIs into path segments, resolving those segments
 * to a page attachment the user may view, and replaying buffered responses. It also exposes the
 * transaction template and the per-space Lockpoint check. The static toUriPath and
 * splitRequestPath prepare the segments that resolveTarget consumes, and writeBufferedResponse
 * copies a CapturingResponseWrapper2 onto the real response.
 */
package com.normevio.lockpoint.webdav;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.normevio.lockpoint.PageAttachmentInfo;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.CapturingResponseWrapper2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebDavUtil
{

    private static final Logger log = LoggerFactory.getLogger(WebDavUtil.class);

    private PageManager pageManager;
    private SpaceManager spaceManager;
    private AttachmentManager attachmentManager;
    private TransactionTemplate transactionTemplate;
    private PermissionManager permissionManager;
    private SpaceAttributesManager spaceAttributesManager;

    @Inject
    public WebDavUtil(@ComponentImport final PageManager pageManager,
                      @ComponentImport final SpaceManager spaceManager,
                      @ComponentImport final AttachmentManager attachmentManager,
                      @ComponentImport final TransactionTemplate transactionTemplate,
                      @ComponentImport final PermissionManager permissionManager,
                      final SpaceAttributesManager spaceAttributesManager)
    {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.attachmentManager = attachmentManager;
        this.transactionTemplate = transactionTemplate;
        this.permissionManager = permissionManager;
        this.spaceAttributesManager = spaceAttributesManager;
    }

    public final TransactionTemplate getTransactionTemplate()
    {
        return transactionTemplate;
    }

    private static Boolean hasEmailSegment(String[] uriBits)
    {
        for (int i = 3; i < uriBits.length; i++)
        {
            if (uriBits[i].indexOf("@") != -1) return true;
        }
        return false;
    }

    /**
     * Resolves the page attachment addressed by the URI path segments.
     *
     * @param uriBits
     * @return the resolved attachment, or null if it is not found or not viewable by the user
     */
    public final PageAttachmentInfo resolveTarget(final User user, String[] uriBits)
    {
        PageAttachmentInfo target = new PageAttachmentInfo();
        // The key is the full joined path, e.g. "editinword/123/attachments/spec.docx", and it is
        // set before either pattern is tried.
        target.key = StringUtils.join(uriBits, "/");

        // First pattern - editing Word files - URI tends to be:
        // http://host/confluence/plugins/servlet/confluence/editinword/<pageid>/attachments/<filename>
        if (uriBits.length >= 4 && uriBits[0].equals("editinword") && uriBits[2].equals("attachments"))
        {
            long pageId;
            try
            {
                pageId = Long.parseLong(uriBits[1]);
            }
            catch (RuntimeException x)
            {
                // page id not set as expected.
                log.debug("Could not parse page number: " + uriBits[1]);
                return null;
            }

            target.page = pageManager.getAbstractPage(pageId);
            if (target.page == null) return null;

            target.spaceKey = target.page.getSpaceKey();
            target.space = target.page.getSpace();
            target.fileName = uriBits[3];
            target.attachment = attachmentManager.getAttachment(target.page, target.fileName);

            if (target.attachment == null) return null;

            // Permission assertions...
            if (!permissionManager.hasPermission(user, Permission.VIEW, target.attachment)) return null;

            return target;
        }

        // Second pattern - view Word files - URI tends to be:
        // http://host/confluence/plugins/servlet/confluence/default/<Global|Personal>/<spacekey>/page/.<file>
        else if (uriBits.length >= 5 && uriBits[0].equals("default") && (uriBits[1].equals("Global") || uriBits[1].equals("Personal")))
        {
            // skip URIs with an email address in a path segment
            if (hasEmailSegment(uriBits))
                return null;

            target.spaceKey = uriBits[2];
            target.space = spaceManager.getSpace(target.spaceKey);

            if (target.space == null) return null;

            target.page = pageManager.getPage(target.spaceKey, uriBits[uriBits.length - 2]);
            if (target.page == null) return null;

            target.fileName = uriBits[uriBits.length - 1];
            target.attachment = attachmentManager.getAttachment(target.page, target.fileName);

            if (target.attachment == null) return null;

            // Permission assertions...
            if (!permissionManager.hasPermission(user, Permission.VIEW, target.attachment)) return null;

            return target;
        }

        return null;
    }

    /**
     * Returns the path part of the URI the client has sent,
     * or null if the URI cannot be parsed.
     */
    public static String toUriPath(String uri)
    {
        try
        {
            URI uriObj = new URI(uri);
            return uriObj.getPath();
        }
        catch (URISyntaxException x)
        {
            log.warn("Error parsing WebDAV URI from client: " + uri);
        }
        return null;
    }

    /**
     * Splits request path
     *
     * @return the path segments, or null if there is no request or path
     */
    public static String[] splitRequestPath(HttpServletRequest request, String path)
    {
        // For example, with context path "/wiki",
        // "/wiki/plugins/servlet/confluence/default/Global/DOC/" is reduced to
        // "/default/Global/DOC" and split into ["default", "Global", "DOC"].
        if (request == null || path == null) return null;

        final String contextPath = request.getContextPath();
        if (path.startsWith(contextPath)) path = path.substring(contextPath.length());

        // 16 and 11 are the lengths of "/plugins/servlet" and "/confluence". Each prefix is
        // removed at most once, and only in this order.
        if (path.startsWith("/plugins/servlet")) path = path.substring(16);
        if (path.startsWith("/confluence")) path = path.substring(11);
        if (path.length() > 0 && path.substring(path.length() - 1).equals("/"))
            path = path.substring(0, path.length() - 1);

        // An unknown prefix is only logged; the path is still split and returned.
        if (!StringUtils.isEmpty(path)
            && !path.startsWith("/default")
            && !path.startsWith("/editinword")
            && !path.startsWith("/placeholder")
            && !path.startsWith("/-daily-summary-email")
            && !path.startsWith("-daily-summary-email"))
        {
            log.warn("URI path does not start with known workspace name: " + path);
        }

        // StringUtils.split drops empty tokens, so a leading slash or doubled slashes produce no
        // empty segments, and an empty path yields an empty array.
        return StringUtils.split(path, '/');
    }

    /**
     * Replays a captured response onto the real response in this order: headers, then error or
     * status, then the body with its exact length.
     */
    public static void writeBufferedResponse(CapturingResponseWrapper2 capturingResponse, HttpServletResponse response) throws IOException
    {
        byte[] content = capturingResponse.getContent();
        for (CapturingResponseWrapper2.HeaderEntry header : capturingResponse.getHeaders())
        {
            // Replace entries overwrite any earlier value of the same name, while the others add
            // another value, so multi-valued headers are reproduced.
            if (header.isReplace())
            {
                response.setHeader(header.getName(), header.getValue());
            }
            else
            {
                response.addHeader(header.getName(), header.getValue());
            }
        }

        // sendError commits the response, so it runs after the headers and only without a body.
        if (capturingResponse.isErrorSent() && content.length == 0)
        {
            String errorMessage = capturingResponse.getErrorMessage();
            if (errorMessage != null)
            {
                response.sendError(capturingResponse.getStatus(), errorMessage);
            }
            else
            {
                response.sendError(capturingResponse.getStatus());
            }

        }
        else
        {
            response.setStatus(capturingResponse.getStatus());
        }

        // The exact captured length is declared before the body is written, and the stream is
        // closed afterwards.
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentLength(content.length);
        outputStream.write(content);
        outputStream.close();

        response.setStatus(capturingResponse.getStatus());
    }

    public final Boolean isLockpointEnabled(final Space space)
    {
        // Gives the same answer as the check doFilter makes directly through
        // SpaceAttributesManager.
        return spaceAttributesManager.isLockpointEnabledInSpace(space);
    }
}
