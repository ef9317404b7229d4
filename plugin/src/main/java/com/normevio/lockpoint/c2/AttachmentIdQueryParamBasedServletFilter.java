/*
 * Resolves the lock record for the attachment named by the attachmentId query parameter and hands
 * it, or null, to a subclass's four-argument doFilter. The final three-argument doFilter is
 * reached through BaseServletFilter's dispatch. It looks up the current user only for logging and
 * asks LockService for the lock. Any failure during lookup is logged and leaves the lock null, so
 * the subclass is called for every request and must decide what a null lock means.
 */
package com.normevio.lockpoint.c2;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttachmentIdQueryParamBasedServletFilter extends BaseServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentIdQueryParamBasedServletFilter.class);
    private final LockService lockService;

    public AttachmentIdQueryParamBasedServletFilter(LockService lockService) {
        this.lockService = lockService;
    }

    @Override
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Starts null so that a missing parameter, an unknown attachment or any thrown error all
        // reach the subclass the same way.
        AttachmentLockInfo lock = null;
        try {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            String username = user != null ? user.getName() : "*anonymous*";

            String attachmentIdStr = request.getParameter("attachmentId");
            logger.debug("Filter REST request for user {} for attachmentId {}: {}",
                    username, attachmentIdStr, request.getRequestURI());

            if (attachmentIdStr != null) {
                // A non-numeric value such as "abc" throws NumberFormatException here; the outer
                // catch logs it and the lock stays null.
                long id = Long.parseLong(attachmentIdStr);
                try {
                    lock = lockService.getLock(id);
                } catch (LockpointAttachmentNotFoundException e) {
                    logger.error("Requested attachment ID {} could not be found", id);
                }
            }
        } catch (Throwable e) {
            logger.error("Error filtering REST resource", e);
        }
        // Runs outside the try, so the subclass still gets the request even when lookup failed.
        doFilter(lock, request, response, chain);
    }

    public abstract void doFilter(AttachmentLockInfo lock, HttpServletRequest request, HttpServletResponse response,
                                  FilterChain chain) throws IOException, ServletException;
}
