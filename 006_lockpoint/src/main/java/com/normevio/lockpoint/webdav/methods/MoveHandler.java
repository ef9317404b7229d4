/*
 * Turns on both lock checks, so shouldAccessBeDeniedDueToLock answers 423 when either the source
 * or the destination attachment is locked against the user in a Lockpoint-enabled space.
 */
package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.webdav.WebDavUtil;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class MoveHandler extends WebDavMethodHandler {

    @Inject
    public MoveHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper) {
        super(util, lockService, lockHelper);
    }

    @Override
    public boolean mustDenyLockedFiles() {
        return true;
    }

    @Override
    public boolean mustDenyLockedFilesDestination() {
        return true;
    }
}
