/*
 * Keeps the locked-source denial of WebDavModifyingMethodHandler and additionally reports true for
 * mustDenyIfNoneMatch, which is its only change.
 */
package com.normevio.lockpoint.webdav.methods;

import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.webdav.WebDavUtil;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class WebDavModifyingAndHeaderCheckingMethodHandler extends WebDavModifyingMethodHandler {
    @Inject
    public WebDavModifyingAndHeaderCheckingMethodHandler(WebDavUtil util, LockService lockService, LockHelper lockHelper) {
        super(util, lockService, lockHelper);
    }

    @Override
    public boolean mustDenyIfNoneMatch() {
        return true;
    }
}
