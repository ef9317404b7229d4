package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.webdav.WebDavUtil;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles WebDAV UNLOCK. After a successful answer it releases the Lockpoint lock only if the
 * requesting user holds it and it was taken through WebDAV; other locks stay in place.
 */
@Component
public class UnlockHandler extends WebDavModifyingMethodHandler {

    /**
     * Logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(UnlockHandler.class);

    @Inject
    public UnlockHandler(WebDavUtil util,
                         LockService lockService,
                         LockHelper lockHelper,
                         LockManager lockManager) {
        super(util, lockService, lockHelper);
        this.lockManager = lockManager;
    }

    private LockManager lockManager;

    @Override
    public Boolean mustCaptureResponse() {
        // The response is captured so commitServletResult writes it to the client.
        return true;
    }

    @Override
    public Boolean handlePostFilter(WebDavHandlerParams params) {
        // A refused UNLOCK leaves the WebDAV lock in place, so the Lockpoint lock stays too.
        int status = this.capturedResponse.get().getStatus();
        if (status < HttpServletResponse.SC_OK || status >= HttpServletResponse.SC_MULTIPLE_CHOICES) {
            return true;
        }
        // We check if the lock is managed by Lockpoint and therefore is also ours to
        // release, and release it
        AttachmentLockInfo lockInfo = null;
        try {
            lockInfo = lockService.getLock(params.attachment.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            // The unlock did not concern an attachment
            return true;
        }

        if (lockHelper.isLockedByGivenUser(lockInfo, params.user)) {
            // We check if it was managed by WebDav and therefore by Lockpoint
            if (lockHelper.isLockedWithWebDav(lockInfo)) {
                log.debug("Unlocked file {}", params.attachment.key);
                lockManager.unlock(lockInfo, params.user);
            }
        }
        return true;
    }

}
