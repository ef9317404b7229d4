/*
 * Checks each edit request for a page attachment, then sends the browser on to the real target
 * path with a redirect. The steps run in order: require a logged-in user, parse the page id from
 * the path, load the page and check view permission. The file name and remaining path segments are
 * then split off. When Lockpoint is on for the attachment's space and the current user does not
 * hold its lock, the target is replaced by the not-locked page. Any failed step ends with a 403 or
 * 404 status and no redirect.
 */
package com.normevio.lockpoint.modules.servlets;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.StringUtil;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Safe Edit servlet intercepts requests to open attachments in an edit mode. The path info looks like:
 *  * /PAGEID/fileName/rest/of/target/path
 *
 * Routing requests this way allows Lockpoint to check whether the current user has a lock on the requested attachment or not,
 * before redirecting to the target path.
 *
 * If the user no longer owns the lock, the not-locked page is shown.
 */
@AnonymousSiteAccess
public class SafeEditServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(SafeEditServlet.class);

    private final LockpointContentService lockpointContentService;
    private final LockpointConfluencePermissionService lockpointConfluencePermissionService;
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockService lockService;
    private final LockHelper lockHelper;

    public SafeEditServlet(
            LockpointContentService lockpointContentService,
            LockpointConfluencePermissionService lockpointConfluencePermissionService,
            SpaceAttributesManager spaceAttributesManager,
            LockService lockService,
            LockHelper lockHelper
    ) {
        this.lockpointContentService = lockpointContentService;
        this.lockpointConfluencePermissionService = lockpointConfluencePermissionService;
        this.spaceAttributesManager = spaceAttributesManager;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            // The user check comes before any parsing, so anonymous callers cannot use the status
            // codes to learn which pages exist.
            resp.setStatus(403);
            return;
        }

        String pathInfo = req.getPathInfo();
        String[] pathParts = StringUtil.split(pathInfo, '/');

        // Index 0 is read as the page id, index 1 as the file name and the rest as the target
        // path, so at least three parts are needed.
        if (pathParts.length < 3) {
            resp.setStatus(404);
            return;
        }

        // The original query string is kept so it can be added to the forwarded path unchanged.
        String queryString = req.getQueryString();

        long pageId;
        try {
            pageId = Long.parseLong(pathParts[0]);
        } catch (NumberFormatException ex) {
            // The page id part is not a number
            resp.setStatus(404);
            return;
        }

        AbstractPage page = lockpointContentService.getAbstractPageById(pageId);
        if (page == null) {
            resp.setStatus(404);
            return;
        }

        // Without view permission the request stops here, before the lock is looked up.
        if (!lockpointConfluencePermissionService.hasPermission(user, Permission.VIEW, page)) {
            // The user can't even view the content, so shouldn't have a chance to edit it.
            resp.setStatus(403);
            return;
        }

        String attachmentName = pathParts[1];
        // For parts [123, report.docx, a, b] this copies [a, b], which gives the path "/a/b", or
        // "/a/b?x=1" when the query string is x=1.
        String[] subPathParts = new String[pathParts.length - 2];
        System.arraycopy(pathParts, 2, subPathParts, 0, pathParts.length - 2);

        String path = "/" + String.join("/", subPathParts);
        if (queryString != null) {
            path += "?" + queryString;
        }

        try {
            AttachmentLock lock = lockService.getLock(page, attachmentName);
            // In spaces where Lockpoint is off, the request is forwarded to the target path
            // whoever holds the lock.
            if (spaceAttributesManager.isLockpointEnabledInSpace(lock.getAttachment().getSpace())){
                if (!lockHelper.isLockedByCurrentUser(lock)) {
                    // Point to the not-locked page instead
                    logger.debug("The attachment {} on page {} was no longer locked by the current user.", attachmentName, pageId);

                    String encodedAttachmentFileName;
                    try {
                        // Encoding keeps characters in the file name from breaking the query
                        // string; for example "my file.docx" becomes "my+file.docx".
                        encodedAttachmentFileName = URLEncoder.encode(attachmentName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this branch exists only to
                        // satisfy the checked exception.
                        encodedAttachmentFileName = attachmentName;
                    }

                    // The requested target and its query string are dropped, and only the page id
                    // and file name are passed on.
                    path = "/lockpoint/notlocked.action?pageId=" + pageId + "&fileName=" + encodedAttachmentFileName;
                }
            }
        } catch (LockpointAttachmentNotFoundException e) {
            // Attachment not found; pass the request through unchanged
        }

        // Redirect to intended location
        String redirectRequestUri = req.getContextPath() + path;

        // The container may add a session id here for clients that do not accept cookies.
        String encodedRedirectUri = resp.encodeRedirectURL(redirectRequestUri);
        logger.debug("Forwarding request to {}; encoded as: {}", redirectRequestUri, encodedRedirectUri);
        resp.sendRedirect(encodedRedirectUri);
    }
}
