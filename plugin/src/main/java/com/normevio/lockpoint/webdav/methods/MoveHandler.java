/*
 * Spring-managed WebDAV handler subclass that denies locked files at both the source and the
 * destination; it keeps no state beyond what its superclass constructor receives.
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
	public MoveHandler(WebDavUtil webDavUtil, LockService lockService, LockHelper lockHelper) {
		super(webDavUtil, lockService, lockHelper);		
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
