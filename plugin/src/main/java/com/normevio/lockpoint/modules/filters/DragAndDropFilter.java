/*
 * Servlet filter that stops an attachment upload when the file of the same name on the target page
 * is locked against the current user. doFilter hands the decision to allowUpload and passes the
 * request down the chain only on a yes. On a no, allowUpload has already written the response:
 * either a 400 for a bad page id, or a 403 with a JSON error body from writeErrorResponse. The
 * check looks up the page, asks the space attributes manager whether Lockpoint is enabled in its
 * space, fetches the lock for the filename through LockService and lets LockHelper decide.
 */
package com.normevio.lockpoint.modules.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This drag and drop filter intercepts attachment uploads and rejects those which the
 * lock on the file does not allow.
 */
public class DragAndDropFilter implements Filter
{
    private static final Logger logger = LoggerFactory.getLogger(DragAndDropFilter.class);
    private final PageManager pageManager;
    private final LockService lockService;
    private final LockHelper lockHelper;

    @Inject
    public DragAndDropFilter(
            PageManager pageManager,
            LockService lockService,
            LockHelper lockHelper)
    {
        this.pageManager = pageManager;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // Starts true, so an exception thrown during the check lets the upload through instead of
        // blocking it.
        boolean allowUpload = true;
        try {

            allowUpload = allowUpload(request, response);
        } catch (Throwable e) {
            // on any failure the upload is let through
            logger.error("Could not process drag and drop filter request", e);
        }
        // When false, the response has already been filled in, so the chain must not run and write
        // another one.
        if (allowUpload)
            chain.doFilter(request, response);
    }

    /**
     * Checks if an upload request is allowed
     * 
     * @param request
     *            request
     * @param response
     *            response
     * @return if the upload is allowed
     * @throws IOException
     */
    private boolean allowUpload(ServletRequest request, ServletResponse response) throws IOException
    {
        final String filename = request.getParameter("filename");
        final String draftType = request.getParameter("draftType");

        // Only wrapped requests without a draftType parameter are checked; every other request
        // goes on unchecked.
        if (!(request instanceof HttpServletRequestWrapper) || (draftType != null))
        {
            return true;
        }

        final String pageIdString = request.getParameter("pageId");
        // With no page id there is no page to check, so the request passes.
        if (pageIdString == null)
        {
            return true;
        }

        final long pageId;
        try
        {
            // A value such as "12a" makes parseLong throw, which ends in a 400 response and a
            // refusal.
            pageId = Long.parseLong(pageIdString);
        } catch (NumberFormatException e)
        {
            logger.debug("Rejected upload of file {} with invalid page id {}", filename, pageIdString);
            if (response instanceof HttpServletResponse)
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST);
            return false;
        }
        AbstractPage page = pageManager.getAbstractPage(pageId);
        LockpointPluginContainerManager containerManager = LockpointPluginContainerManager.getInstance();
        // The space settings component is fetched from the container on each request rather than
        // injected.
        SpaceAttributesManager spaceAttributesManager = containerManager.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
        // A page id that matches no page, or a space without Lockpoint enabled, lets the upload
        // pass.
        if (page != null && spaceAttributesManager.isLockpointEnabledInSpace(page))
        {
            final AttachmentLockInfo lockInfo;
            try {
                // The lookup uses the page and the uploaded filename, so only an upload that
                // replaces an existing attachment can be refused.
                lockInfo = lockService.getLock(page, filename);
            } catch (LockpointAttachmentNotFoundException e) {
                // no such attachment on the page, so the upload may proceed.
                return true;
            }

            // The user comes from the thread-local authenticated user, and the returned permission
            // carries both the verdict and the message shown on refusal.
            final UploadPermission uploadPermission = lockHelper.isUploadAllowed(lockInfo, AuthenticatedUserThreadLocal.get(), false);
            if (!uploadPermission.isAllowed())
            {
                String errorMessage = uploadPermission.getMessage();
                logger.debug("Prevented upload of file {} to page {}: {}", filename, pageId, errorMessage);
                writeErrorResponse(response, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the error response for the attachment upload. The error messages
     * are written in the action errors format.
     * 
     * @param resp
     *            response
     * @param errorMessage
     *            message
     * @throws IOException
     */
    private static void writeErrorResponse(ServletResponse resp, final String errorMessage) throws IOException
    {
        // Builds a one-entry map, so a message m is written as {"actionErrors":["m"]} and sent
        // with status 403.
        final List<String> actionErrors = new ArrayList<>();
        actionErrors.add(errorMessage);
        final Map<String, List<String>> errorMap = new HashMap<>();
        errorMap.put("actionErrors", actionErrors);
        ((HttpServletResponseWrapper) resp).setStatus(HttpServletResponse.SC_FORBIDDEN);
        resp.setContentType("text/javascript");
        final Gson gson = new Gson();
        // Closing the writer in try-with-resources ends the body once the JSON has been flushed.
        try (PrintWriter writer = resp.getWriter())
        {
            gson.toJson(errorMap, Map.class, writer);
            writer.flush();
        }
    }
}
