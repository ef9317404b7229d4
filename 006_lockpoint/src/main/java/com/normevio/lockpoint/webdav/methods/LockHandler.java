/*
 * Acts after a LOCK request has passed the chain with status 200. It rewrites the timeout in the
 * captured XML answer to a configured value, then records a Lockpoint lock for the user when
 * nobody holds one on the attachment. It captures both request and response and inherits the
 * locked-source denial. handlePostFilter reads the captured response, so prepareFilter and
 * doFilter must have run first.
 */
package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.XmlUtil;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.CompanionEventHelper;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.webdav.WebDavUtil;
import com.normevio.lockpoint.CachedResponse;

import javax.inject.Inject;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Component
public class LockHandler extends WebDavModifyingMethodHandler {

	
    private static final Logger LOGGER = LoggerFactory.getLogger(LockHandler.class);

    /**
     * Read once at class load. The default "Second-120" is the WebDAV form for 120 seconds, and
     * because a default is given the value is never null.
     */
    private static final String LOCK_TIMEOUT = System.getProperty("com.obrono.plugins.lockpoint.webDavLockTimeout", "Second-120");
    
    private final LockManager lockManager;
    
    @Inject
    public LockHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper, LockManager lockManager) {
        super(util, lockService, lockHelper);
        this.lockManager = lockManager;
    }

    @Override
    public boolean mustCaptureResponse() {
        // The request body may contain a request for a timeout like "Infinite" or a specific period of 
        // time, which we may want to override, e.g. to enforce lock timeouts.
        return true;
    }
    
    @Override
    public boolean mustCaptureRequest() {
        return true;
    }

    @Override
    public boolean handlePostFilter(WebDavHandlerParams params) {

		// Non-null here because mustCaptureResponse is true, so prepareFilter created the capture.
		byte[] responseEntity = responseCapture.get().getBody();
        int responseStatus = responseCapture.get().getStatus();
        
		// Only exactly 200 goes on. Any other status, such as 201, returns without touching the
		// body or the Lockpoint lock.
		if (responseStatus != 200) {
            return false;
        }
        

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xPath = xpathFactory.newXPath();
		
		// When the body does not parse, the timeout rewrite is skipped, but the lock is still
		// recorded below.
		Document doc = XmlUtil.parseDocument(responseEntity);
		if (doc != null) {
            // Could a namespace prefix be used instead?
			NodeList timeoutNodes = XmlUtil.selectNodes(xPath, doc.getDocumentElement(), 
				"/prop/lockdiscovery/activelock/timeout/text()");
            // The value is overwritten only when exactly one timeout text node is found. With zero
            // or several nodes the document is left as it was parsed.
            if (CompanionEventHelper.isNotBlank(LOCK_TIMEOUT) && timeoutNodes != null && timeoutNodes.getLength() == 1) {
				LOGGER.debug("Timeout requested: {}; overridden with {}", timeoutNodes.item(0).getNodeValue(), LOCK_TIMEOUT);
                timeoutNodes.item(0).setNodeValue(LOCK_TIMEOUT);
            }
        }

        // If no timeout override is desired, we don't have to overwrite the body of the response.
		if (LOCK_TIMEOUT != null && doc != null) {
            captureDocument(params, doc);
        }

        AttachmentLock lock;
        // When the attachment has no lock record, no Lockpoint lock is taken and the captured
        // answer still goes out.
        try {
            lock = lockService.getLock(params.resource.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            return false;
        }

        // An existing lock held by anyone is left untouched. Only a free attachment gets a lock
        // for this user.
        if (!lockHelper.isLockedByAnyone(lock)) {
        	LOGGER.debug("Locked file {}", params.resource.path);
            lockManager.lock(lock, params.user, true);
        }
        // Returns false on every path through this method.
        return false;
    }

    /**
     * Replaces the capture from prepareFilter with one that holds the rewritten document, so
     * commitServletResult copies this body to the client instead of the original.
     */
    private void captureDocument(WebDavHandlerParams params, Document doc) {
        CachedResponse responseCache = new CachedResponse(params.response);
        XmlUtil.writeDocument(doc, responseCache.getOutputStream());
        responseCapture.set(responseCache);
    }
}
