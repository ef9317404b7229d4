package com.normevio.lockpoint.modules.filters;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.UploadCheckResult;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The primary purpose of this filter is to intercept AJAX drag-and-drop attachments
 * that would essentially "blow past" our server-side intercepts for pure Confluence
 * Upload Attachments dialogues.
 * <p/>
 * Since we can't bind ourselves to the event as it occurs in the browser, we take on
 * the responsibility of inspecting requests as they are upload requests, and then
 * evaluating whether to proceed that way. If the user tried to do a clean
 * drag-and-drop upload on a page with a locked file already present, our filter
 * will prevent the process proceeding by returning an error instead.
 */

@AnonymousSiteAccess
public class DragAndDropFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(DragAndDropFilter.class);

    private final LockpointContentService contentService;
    private final LockService lockService;
    private final LockHelper lockHelper;


    @Inject
    public DragAndDropFilter(LockpointContentService contentService, LockService lockService, LockHelper lockHelper) {
        this.contentService = contentService;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }


    @Override
    public void init(FilterConfig config) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        // Starts true, so an exception or error thrown inside the check lets the request through;
        // the failure is only logged.
        boolean uploadExecutionAllowed = true;

        try {
            uploadExecutionAllowed = checkUploadAllowed(request, response);
        } catch (Throwable t) {
            logger.error("Could not process drag and drop filter request", t);
        }

        // When the upload was refused, the error response has already been written and the chain
        // is skipped, so Confluence never receives the upload.
        if (uploadExecutionAllowed) {
            // Nothing prevented us from executing; carry on as usual.
            chain.doFilter(request, response);
        }
    }

    /**
     * Determine whether the container is doing an upload for a drag and drop, and if so check whether that is allowed
     * to proceed. If an upload is prevented, we signal that fact, and write an error message into the response.
     *
     * @param request  The servlet request object
     * @param response The servlet response object, used to write pretty error messages
     * @return false if we have prevented the upload, true in all other situations
     */
    private boolean checkUploadAllowed(final ServletRequest request, final ServletResponse response) throws IOException {
        final String filename = request.getParameter("filename");
        final String draftType = request.getParameter("draftType");

        // Only wrapped HTTP requests without a draftType are inspected. Anything else, including
        // draft uploads, passes untouched.
        if (!((request instanceof HttpServletRequestWrapper) && draftType == null)) {
            return true;
        }

        final String pageIdText = request.getParameter("pageId");
        // Without a pageId there is no page to look up locks on.
        if (pageIdText == null) {
            return true;
        }
        // A non-numeric pageId throws here, which doFilter treats as allowed.
        long pageId = Long.parseLong(pageIdText);
        final AbstractPage ap = contentService.getAbstractPageById(pageId);

        // The space settings manager is fetched from the plugin container on every request rather
        // than injected.
        final LockpointPluginContainerManager lpcm = LockpointPluginContainerManager.getInstance();
        final SpaceAttributesManager spaceAttributesManager = lpcm.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
        // Unknown pages and spaces without Lockpoint accept uploads as normal.
        if ((ap == null) || (!spaceAttributesManager.isLockpointEnabledInSpace(ap))) {
            return true;
        }

        final AttachmentLock lock;
        try {
            // Looks up the lock recorded for the uploaded filename on this page. No record means a
            // new file, which is allowed.
            lock = lockService.getLock(ap, filename);
        } catch (LockpointAttachmentNotFoundException lanfe) {
            // In this case, the new attachment that is being uploaded has no pre-existing corresponding lock. No problem!
            return true;
        }
        // The current user may be null, since the filter admits anonymous requests.
        UploadCheckResult uploadCheckResult = lockHelper.isUploadAllowed(lock, AuthenticatedUserThreadLocal.get(), false);

        if (!(uploadCheckResult.isAllowed())) {
            String message = uploadCheckResult.getMessage();

            logger.debug("Prevented upload of file {} to page {}: {}", filename, pageId, message);
            sendActionError(response, message);

            return false;
        }
        return true;
    }

    /**
     * Helper function to write an error message to an ajax response.
     *
     * @param response the HTTP response object
     * @param msg      the error message to write
     * @throws IOException if the response could not be written
     */
    private static void sendActionError(ServletResponse response, String msg) throws IOException {
        // Produces a 403 whose body is {"actionErrors":[msg]}. The writer is closed afterwards,
        // which commits the response.
        List<String> errors = new ArrayList<String>();

        errors.add(msg);
        JsonObject rootObject = new JsonObject();
        JsonArray errorsArray = new JsonArray();

        for (String errMsg : errors) {
            errorsArray.add(errMsg);
        }

        rootObject.set("actionErrors", errorsArray);
        ((HttpServletResponseWrapper) response).setStatus(403);
        response.setContentType("text/javascript");
        try (PrintWriter pw = response.getWriter()) {
            rootObject.writeTo(pw);
            pw.flush();
        }
    }
}
