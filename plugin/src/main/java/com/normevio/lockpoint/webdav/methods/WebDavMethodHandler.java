package com.normevio.lockpoint.webdav.methods;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.EmptyNodeList;
import com.normevio.lockpoint.PageAttachmentInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.CompanionEventWrapper;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.CachingRequestWrapper;
import com.normevio.lockpoint.CapturingResponseWrapper;
import com.normevio.lockpoint.webdav.WebDavUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base for per-method WebDAV handlers. Subclasses set the must* flags, doFilter wraps the request
 * and response to match, handlePostFilter works on what was captured, and commitServletResult
 * sends it. The handlers are shared, so the captured wrappers are held per thread and hold the
 * state of that thread's last doFilter call.
 */
public abstract class WebDavMethodHandler {

    /**
     * Logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(WebDavMethodHandler.class);
    protected final ThreadLocal<CachingRequestWrapper> capturedRequest = new ThreadLocal<>();
    protected final ThreadLocal<CapturingResponseWrapper> capturedResponse = new ThreadLocal<>();
    private WebDavUtil util;
    protected final LockService lockService;
    protected final LockHelper lockHelper;
    public WebDavMethodHandler(WebDavUtil util,
                               LockService lockService,
                               LockHelper lockHelper) {
        this.util = util;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    /**
     * Deal with pre-filters by getting also the parameter parsed
     */
    public Boolean handlePreFilter(WebDavHandlerParams params) throws IOException, ServletException {
        return false;
    }

    /**
     * Deal with post filtering
     */
    public Boolean handlePostFilter(WebDavHandlerParams params) throws IOException, ServletException {
        return false;
    }


    /**
     * Some indicate whether non-attachment arguments are accepted
     */
    public Boolean acceptsNonAttachmentArguments() {
        return false;
    }

    /**
     * Indicates whether the request must be cached
     */
    public Boolean mustCaptureRequest() {
        return false;
    }

    /**
     * Indicates whether the response must be cached
     */
    public Boolean mustCaptureResponse() {
        return false;
    }

    /**
     * Indicates that if files are locked, their access is forbidden
     */
    public boolean mustDenyLockedFiles() {
        return false;
    }

    /**
     * Indicates that if the destination file is locked, its access cannot
     * be permitted
     */
    public boolean mustDenyLockedFilesDestination() {
        return false;
    }

    /**
     * Method responsible to do the actual filter processing for this method; it may be overridden
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(WebDavHandlerParams params) throws IOException, ServletException {
        ServletRequest requestToForward;
        ServletResponse responseToForward;
        // The wrappers are dropped when nothing is captured, so a wrapper from an earlier request
        // is never reused.
        if (mustCaptureRequest()) {
            this.capturedRequest.set(new CachingRequestWrapper(params.request));
            requestToForward = this.capturedRequest.get();
        } else {
            this.capturedRequest.remove();
            requestToForward = params.request;
        }
        if (mustCaptureResponse()) {
            this.capturedResponse.set(new CapturingResponseWrapper(params.response));
            responseToForward = this.capturedResponse.get();
        } else {
            this.capturedResponse.remove();
            responseToForward = params.response;
        }
        // Let's call the doFilter normally
        params.filterChain.doFilter(requestToForward, responseToForward);

    }

    /**
     * If a response is captured, it commits results and writes it in the servlet's result
     */
    public void commitServletResult(WebDavHandlerParams params) throws IOException {
        // Without capture, the chain has already written directly to the real response.
        if (mustCaptureResponse()) {
            CompanionEventWrapper.writeResponse(this.capturedResponse.get(), params.response);
        }
        // This request's wrappers are dropped once it is answered.
        this.capturedRequest.remove();
        this.capturedResponse.remove();
    }

    /**
     * Check for attachment lock
     */
    private Boolean isLockedAgainstWrite(WebDavHandlerParams params, PageAttachmentInfo attachment) {
        AttachmentLockInfo lockInfo = null;

        try {
            lockInfo = lockService.getLock(attachment.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            // Attachments unknown to Lockpoint are never blocked.
            return false;
        }
        // We got the lock
        ConfluenceUser user = params.user;
        log.debug("Got the attachment {} which is locked by: {} (the current user is: {})",
            attachment.fileName, lockHelper.getLockOwnerDisplayName(lockInfo), user);

        UploadPermission uploadAllowed = lockHelper.isUploadAllowed(lockInfo, user, true);

        if (!uploadAllowed.isAllowed()) {
            log.debug("Prevented writing to the attachment - set status 423 for path {}", attachment.key);
            // 423 is the WebDAV "Locked" status. The caller must stop the request, because this
            // only sets the status.
            params.response.setStatus(423);
            return true;
        }
        return false;
    }

    /**
     * Deal with locked attachments' access
     */
    public Boolean shouldAccessBeDeniedDueToLock(WebDavHandlerParams params) {
        // The source is checked first. The destination is checked only when the source is not
        // blocked, and only in spaces where Lockpoint is enabled.
        if (mustDenyLockedFiles() && params.attachment != null) {
            // We verify if the space is enabled
            if (util.isLockpointEnabled(params.attachment.space) && isLockedAgainstWrite(params, params.attachment)) {
                return true;
            }
        }

        if (mustDenyLockedFilesDestination() && params.destination != null) {
            // We verify if the destination space is enabled
            if (util.isLockpointEnabled(params.destination.space) && isLockedAgainstWrite(params, params.destination)) {
                return true;
            }
        }

        return false;
    }

    public boolean mustDenyIfNoneMatch() {
        return false;
    }

    /**
     * Parse the XML document in a DOM component; returns null if it cannot be parsed
     */
    protected static Document parseXml(byte[] bytes) {
        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        try {
            factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to prevent external entity resolution
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            // The body is decoded as UTF-8 for the log, whatever encoding it declares.
            String xml = new String(bytes, StandardCharsets.UTF_8);
            log.debug("Could not parse WebDAV XML: '{}'", xml);
            return null;
        }
    }

    /**
     * Returns an empty list, never null, when the expression does not compile or evaluate, so
     * callers can rely on getLength.
     */
    protected static NodeList selectNodes(XPath xPath, Node node, String expression) {
        NodeList nodelist;
        try {
            XPathExpression expressionCompiled = xPath.compile(expression);
            nodelist = (NodeList) expressionCompiled.evaluate(node, XPathConstants.NODESET);
        } catch (Exception e) {
            log.debug("Could not get XPath nodelist");
            nodelist = new EmptyNodeList();
        }
        return nodelist;
    }



}
