/*
 * Blocks a REST request on an attachment with 409 Conflict when another user holds its lock. Every
 * other request, including ones whose lock could not be resolved, passes down the chain.
 */
package com.normevio.lockpoint.c2;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LinkRestFilter extends AttachmentIdQueryParamBasedServletFilter {
    private LockHelper lockHelper;

    public LinkRestFilter(LockService lockService, LockHelper lockHelper) {
        super(lockService);
        this.lockHelper = lockHelper;
    }

    @Override
    public void doFilter(AttachmentLockInfo lock, HttpServletRequest request,
                         HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // If null, something was off with the attachment ID; probably not an attachment.
        if (lock == null || !lockHelper.isLockedByAnotherUser(lock)) {
            chain.doFilter(request, response);
        } else {
            // The JSON body carries the lock helper's locked-by-other-user message for this lock,
            // written by sendErrorResponse.
            sendErrorResponse(response, HttpServletResponse.SC_CONFLICT, lockHelper.getLockedByOtherUserMessage(lock));
        }
    }
}
