/*
 * Post-processes successful WebDAV LOCK answers: doFilter captures both request and response, and
 * handlePostFilter then reads the cached request, parses the response XML and overwrites its
 * single activelock timeout with the configured value. If the target is a tracked attachment with
 * no Lockpoint lock yet, it takes one for the requesting user through the LockManager. The edited
 * DOM is then serialized into a new capturing wrapper that replaces the thread-local one, so the
 * inherited commitServletResult sends the rewritten body rather than the original.
 */
package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.CapturingResponseWrapper;
import com.normevio.lockpoint.webdav.WebDavUtil;

import java.io.UnsupportedEncodingException;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component
public class LockHandler extends WebDavModifyingMethodHandler {

    /**
     * Logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(LockHandler.class);

    /**
     * Uses the WebDAV Timeout form, where the default means 120 seconds; setting the property to a
     * blank value turns off the rewrite of the timeout node.
     */
    private final static String lockTimeout = System.getProperty("com.obrono.plugins.lockpoint.webDavLockTimeout", "Second-120");
    @Inject
    public LockHandler(WebDavUtil util,
                       LockService lockService,
                       LockHelper lockHelper,
                       LockManager lockManager) {
        super(util, lockService, lockHelper);
        this.lockManager = lockManager;
    }
    private final LockManager lockManager;

    /**
     * Capturing the response is what lets handlePostFilter read and replace the lock body before
     * it reaches the client.
     */
    @Override
    public Boolean mustCaptureResponse() {
        return true;
    }

    /**
     * The cached request is needed by parseLockHeaders, which reads the request body after the
     * downstream servlet has already consumed it.
     */
    @Override
    public Boolean mustCaptureRequest() {
        return true;
    }

    @Override
    public Boolean handlePostFilter(WebDavHandlerParams params) {
        // These are the bytes the downstream WebDAV servlet wrote into the capturing wrapper.
        byte[] resultXml = this.capturedResponse.get().getBodyBytes();
        if (this.capturedResponse.get().getStatus() != HttpServletResponse.SC_OK) {
            // Only successful lock responses are processed
            return false;
        }
        // Runtime failures are caught and logged inside, so a malformed request body does not stop
        // the lock handling below.
        parseLockHeaders();

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        Document document = parseXml(resultXml);
        Element documentElement = document.getDocumentElement();
        NodeList lockTokenNodes = selectNodes(xPath, documentElement, "/prop/lockdiscovery/activelock/locktoken/href/text()");
        NodeList timeoutNodes = selectNodes(xPath, documentElement, "/prop/lockdiscovery/activelock/timeout/text()");
        // The override happens only when exactly one timeout text node exists; with the default, a
        // returned "Second-3600" becomes "Second-120" in the DOM.
        if (StringUtils.isNotBlank(lockTimeout) && timeoutNodes != null && timeoutNodes.getLength() == 1) {
            log.debug("Timeout requested: {}; overridden with {}", timeoutNodes.item(0).getNodeValue(), lockTimeout);
            timeoutNodes.item(0).setNodeValue(lockTimeout);
        }

        // Now we issue the lock to Lockpoint if the attachment is not locked yet
        AttachmentLockInfo lockInfo = null;
        // A not-found exception means the path is not a tracked attachment; returning here skips
        // writeDocument, so the original captured bytes are sent unchanged.
        try {
            lockInfo = lockService.getLock(params.attachment.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            // The lock did not concern an attachment
            return false;
        }

        // An existing lock, held by this user or anyone else, is left as it is.
        if (!lockHelper.isLockedByAnyone(lockInfo)) {
            // Bring Lockpoint into WebDAV locking
            log.debug("Locked file {}", params.attachment.key);
            lockManager.lock(lockInfo, params.user, true);
        }


        // Only after this call do the DOM edits reach the client; until then they exist only in
        // memory.
        if (lockTimeout != null) {
            writeDocument(params, document);
        }

        return false;
    }

    /**
     * Writes the document indented and as UTF-8 into a fresh wrapper over the real response, then
     * swaps it into the thread-local. On a TransformerException the old capture stays, and the
     * untouched original body is sent.
     */
    private void writeDocument(WebDavHandlerParams params, Document document) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource source = new DOMSource(document);
            CapturingResponseWrapper responseWrapper = new CapturingResponseWrapper(params.response);
            ServletOutputStream os = responseWrapper.getOutputStream();
            StreamResult result = new StreamResult(os);
            transformer.transform(source, result);
            this.capturedResponse.set(responseWrapper);
        } catch (TransformerException e) {
            log.error("Transformer exception adjusting WebDAV timeout", e);
        }
    }


    /**
     * Reads the If, Lock-Token and Timeout headers and the lockinfo locktype and lockscope from
     * the cached request body. An unparseable body yields a null document and skips the XPath
     * steps.
     */
    private void parseLockHeaders() {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        String ifHeader = capturedRequest.get().getHeader("If");
        String lockHeader = capturedRequest.get().getHeader("Lock-Token");
        String timeoutHeader = capturedRequest.get().getHeader("Timeout");
        try {
            byte[] requestXml = capturedRequest.get().getCachedBody();
            // A LOCK with no body is a lock refresh in WebDAV, so there is no lockinfo to read.
            if (requestXml.length == 0) {
                // Empty body: nothing to parse
                return;
            }
            Document document = parseXml(requestXml);
            if (document != null) {
                Element documentElement = document.getDocumentElement();
                NodeList locktypeNodes = selectNodes(xPath, documentElement, "/lockinfo/locktype/*");
                NodeList lockscopeNodes = selectNodes(xPath, documentElement, "/lockinfo/lockscope/*");
                // Each element value is read only when exactly one child element matches.
                if (locktypeNodes != null && locktypeNodes.getLength() == 1) {
                    String locktype = locktypeNodes.item(0).getNodeValue();
                }
                if (lockscopeNodes != null && lockscopeNodes.getLength() == 1) {
                    String lockscope = lockscopeNodes.item(0).getNodeValue();
                }
            }
        } catch (RuntimeException e) {
            log.error("Could not parse lock headers", e);
        }
    }


}
