/*
 * Defines per-method hooks for a WebDAV filter: flags for capture and locked-file denial, hooks
 * run before and after the chain, and a lock check that answers 423. The wrappers chosen in
 * prepareFilter are what doFilter passes down the chain and what commitServletResult copies to the
 * real response.
 */
package com.normevio.lockpoint.webdav.methods;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.WebDavResource;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.CompanionEventHelper;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.UploadCheckResult;
import com.normevio.lockpoint.CapturingRequest;
import com.normevio.lockpoint.webdav.WebDavUtil;
import com.normevio.lockpoint.CachedResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base handler whose defaults neither capture, deny nor act. For each request, prepareFilter must
 * run before doFilter, and commitServletResult after it, because all three share the capture
 * fields. The handlers are shared, so those fields are held per thread.
 */
public abstract class WebDavMethodHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(WebDavMethodHandler.class);
    

    
    /**
     * Holds null when the handler does not capture requests.
     */
    private final ThreadLocal<CapturingRequest> requestCapture = new ThreadLocal<>();

    /**
     * Protected so subclasses can read the captured status and body, and replace the capture, as
     * LockHandler does.
     */
    protected final ThreadLocal<CachedResponse> responseCapture = new ThreadLocal<>();

    /**
     * Used only for the per-space enabled check.
     */
    private WebDavUtil util;
    protected final LockService lockService;
    protected final LockHelper lockHelper;
    

    public WebDavMethodHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper) {
        this.util = util;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    public boolean handlePreFilter(WebDavHandlerParams params) {
        return false;
    }

    public boolean handlePostFilter(WebDavHandlerParams params) {
        return false;
    }

    public boolean acceptsNonAttachmentArguments() {
        return false;
    }

    public boolean mustCaptureRequest() {
        return false;
    }

    public boolean mustCaptureResponse() {
        return false;
    }

    public boolean mustDenyLockedFiles() {
        return false;
    }

    public boolean mustDenyLockedFilesDestination() {
        return false;
    }

    public void prepareFilter(WebDavHandlerParams params) {
        // Both slots are written every time, null when not needed, so nothing left on a reused
        // thread reaches this request.
        requestCapture.set(mustCaptureRequest() ? new CapturingRequest(params.request) : null);
        responseCapture.set(mustCaptureResponse() ? new CachedResponse(params.response) : null);
    }

    public void doFilter(WebDavHandlerParams params) throws IOException, ServletException {       
        // Falls back to the original objects when no wrapper was created.
        ServletRequest requestToUse = requestCapture.get() != null ? requestCapture.get() : params.request;
        ServletResponse responseToUse = responseCapture.get() != null ? responseCapture.get() : params.response;

        params.filterChain.doFilter(requestToUse, responseToUse);
    }

    public void commitServletResult(WebDavHandlerParams params) {
        // A captured body stays in the CachedResponse until this copy. If it is skipped, the
        // client gets nothing that the chain wrote.
        if (mustCaptureResponse()) {
            CompanionEventHelper.writeResponse(responseCapture.get(), params.response);
        }
        // This request's wrappers are dropped once it is answered.
        requestCapture.remove();
        responseCapture.remove();
    }
    

    // Returns true if write access is (or should be) denied because the file is locked
    private boolean checkLockForWrite(WebDavHandlerParams params, WebDavResource resource) {
        AttachmentLock lock;
        try {
            // An attachment without a lock record never blocks a write.
            lock = lockService.getLock(resource.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            return false;
        }
        
        final ConfluenceUser user = params.user;
    
        LOGGER.debug("Got the attachment {} which is locked by: {} (the current user is: {})", resource.fileName,
                lockHelper.getLockOwnerDisplayName(lock), user);
    
        // On refusal, 423 (Locked) is set on the original response, not on a capture, and the
        // caller decides whether to stop there.
        UploadCheckResult uploadAllowed = lockHelper.isUploadAllowed(lock, user, true);
        if (!uploadAllowed.isAllowed()) {
            LOGGER.debug("Prevented writing to the attachment - set status 423 for path {}", resource.path);
            params.response.setStatus(423);
            return true;
        }
        return false;
    }


    /**
     * The source is checked before the destination. Each check runs only when its flag is on, the
     * resource is non-null and Lockpoint is enabled in that resource's space. For example, a move
     * onto an attachment locked by another user returns true with 423 even though the source is
     * free.
     */
    public boolean shouldAccessBeDeniedDueToLock(WebDavHandlerParams params) {
        if (mustDenyLockedFiles() && params.resource != null && util.isEnabledInSpace(params.resource.space) 
                && checkLockForWrite(params, params.resource)) {
            return true;
        }
        if (mustDenyLockedFilesDestination() && params.destinationResource != null
                && util.isEnabledInSpace(params.destinationResource.space)
                && checkLockForWrite(params, params.destinationResource)) {
            return true;
        }
        return false;
        
    }


    /**
     * WebDavModifyingAndHeaderCheckingMethodHandler turns this flag on.
     */
    public boolean mustDenyIfNoneMatch() {
        return false;
    }



}
