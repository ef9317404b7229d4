/*
 * Handles GET requests whose path holds a page id, an attachment file name and a target path. It
 * redirects a signed-in viewer of that page to the target path, unless the attachment's lock, in a
 * space with Lockpoint enabled, is no longer held by that user; in that case it redirects to the
 * not-locked page instead. Anonymous users and users without view permission get 403, while
 * malformed paths and unknown pages get 404. A missing lock record does not block the redirect.
 */
package com.normevio.lockpoint.modules.servlets;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.settings.SpaceAttributesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeEditServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(SafeEditServlet.class);

    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final SpaceAttributesManager spaceAttributesManager;
    private final LockService lockService;
    private final LockHelper lockHelper;

    public SafeEditServlet(PageManager pageManager, PermissionManager permissionManager, SpaceAttributesManager spaceAttributesManager, LockService lockService, LockHelper lockHelper) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.spaceAttributesManager = spaceAttributesManager;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user == null) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }



        //take apart the request into the various components

        String pathInfo = req.getPathInfo();

        // StringUtils.split drops empty tokens, so /12/report.docx/a/b gives [12, report.docx, a,
        // b]; a null path info gives null and ends in a 404.
        String[] pathParts = StringUtils.split(pathInfo, '/');

        // At least one target segment is required after the page id and the file name.
        if (pathParts == null || pathParts.length < 3) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final String queryString = req.getQueryString();

        final long pageId;
        final String fileName;

        try {
            pageId = Long.parseLong(pathParts[0]);
        } catch (NumberFormatException nfe) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final AbstractPage abstractPage = pageManager.getAbstractPage(pageId);

        if (abstractPage == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // View permission is enough here; edit permission is not checked.
        if (!permissionManager.hasPermission(user, Permission.VIEW, abstractPage)) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        fileName = pathParts[1];


        //replace first two tokens with a leading slash
        String[] remainingParts = new String[pathParts.length - 2];
        // Example: [12, report.docx, a, b] leaves [a, b], so uri becomes /a/b, or /a/b?x=1 when
        // the query string is x=1.
        System.arraycopy(pathParts, 2, remainingParts, 0, pathParts.length - 2);

        String uri = "/" + StringUtils.join(remainingParts, "/");

        if (queryString != null) {
            uri = uri + "?" + queryString;
        }

        try {
            final AttachmentLockInfo lockInfo = lockService.getLock(abstractPage, fileName);

            // The target is replaced only when Lockpoint is enabled for the attachment's space and
            // the lock is not held by the current user.
            if (spaceAttributesManager.isLockpointEnabledInSpace(lockInfo.getAttachment().getSpace())
                    && !lockHelper.isLockedByCurrentUser(lockInfo)) {
                logger.debug("The attachment {} on page {} was no longer locked by the current user.",
                        fileName, pageId);

                String encodedFileName;
                try {
                    // The file name is URL-encoded because it becomes a query parameter; the page
                    // id is numeric and needs no encoding.
                    encodedFileName = URLEncoder.encode(fileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //fall back to the unencoded file name
                    encodedFileName = fileName;
                }

                uri = "/lockpoint/notlocked.action?pageId="
                        + pageId + "&fileName=" + encodedFileName;
            }
        } catch (LockpointAttachmentNotFoundException e) {
            //no lock was found for the attachment; forward to the requested path anyway
        }

        // The context path is prefixed so the redirect stays within this web application;
        // encodeRedirectURL may add a session id.
        final String path = req.getContextPath() + uri;

        final String encodedPath = resp.encodeRedirectURL(path);
        logger.debug("Forwarding request to {}; encoded as: {}", path, encodedPath);
        resp.sendRedirect(encodedPath);
    }
}
