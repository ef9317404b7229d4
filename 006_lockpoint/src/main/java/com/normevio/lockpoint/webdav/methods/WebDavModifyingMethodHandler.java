/*
 * Refuses requests with 423 when the request's own attachment is locked against the user in a
 * Lockpoint-enabled space. The destination is not checked. LockHandler and the If-None-Match
 * variant build on this.
 */
package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.webdav.WebDavUtil;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class WebDavModifyingMethodHandler extends WebDavMethodHandler {

    @Inject
    public WebDavModifyingMethodHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper) {
        super(util, lockService, lockHelper);
    }

    @Override
    public boolean mustDenyLockedFiles() {
        return true;
    }
}
