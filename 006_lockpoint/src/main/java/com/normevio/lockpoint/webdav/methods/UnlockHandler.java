package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.webdav.WebDavUtil;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UnlockHandler extends WebDavModifyingMethodHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnlockHandler.class);

    private LockManager lockManager;

    @Inject
    public UnlockHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper, LockManager lockManager) {
        super(util, lockService, lockHelper);
        this.lockManager = lockManager;
    }

    @Override
    public boolean mustCaptureResponse() {
        return true;
    }

    /**
     * Releases, after a successful answer, only a lock held by this user that was taken through
     * WebDAV. Locks from other users or other sources survive an UNLOCK. Returns true on every
     * path, including a missing attachment.
     */
    @Override
    public boolean handlePostFilter(WebDavHandlerParams params) {
        // A refused UNLOCK leaves the WebDAV lock in place, so the Lockpoint lock stays too.
        int status = responseCapture.get().getStatus();
        if (status < HttpServletResponse.SC_OK || status >= HttpServletResponse.SC_MULTIPLE_CHOICES) {
            return true;
        }
        AttachmentLock lock;
        try {
            lock = lockService.getLock(params.resource.attachment);
        } catch (LockpointAttachmentNotFoundException e) {
            return true;
        }

        if (lockHelper.isLockedByGivenUser(lock, params.user) && lockHelper.isLockedWithWebDav(lock)) {
            LOGGER.debug("Unlocked file {}", params.resource.path);
            lockManager.unlock(lock, params.user);
        }
        return true;
    }
}
