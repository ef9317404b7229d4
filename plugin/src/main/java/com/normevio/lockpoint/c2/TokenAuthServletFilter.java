/*
 * Checks companion-client requests to the token-auth attachment data endpoint against the
 * attachment's lock. The URI path is parsed into an attachment ID and mapped to a lock.
 * Unparseable paths or unknown attachments yield null, which the base class turns into a
 * pass-through. For a resolved lock, the current user's permission is computed in a transaction,
 * and the request either continues or is answered with 409 Conflict and the permission's message.
 */
package com.normevio.lockpoint.c2;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.UploadPermission;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAuthServletFilter extends AttachmentPathStringBasedServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(TokenAuthServletFilter.class);

    private final TransactionTemplate transactionTemplate;
    private final LockService lockService;
    private final LockHelper lockHelper;

    @Inject
    public TokenAuthServletFilter(
            @ComponentImport TransactionTemplate transactionTemplate,
            LockService lockService,
            LockHelper lockHelper
    ) {
        this.transactionTemplate = transactionTemplate;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
    }

    @Override
    public AttachmentLockInfo getAttachmentFromPath(String pathInfo, HttpServletRequest request) {
        final String originalPathInfo = pathInfo;
        final String PREFIX = "/rest/token-auth/api/content/";
        if (!pathInfo.startsWith(PREFIX)) {
            return null;
        }

        pathInfo = pathInfo.substring(PREFIX.length());
        // For "/rest/token-auth/api/content/123/child/attachment/456/data" the remainder splits
        // into ["123", "child", "attachment", "456", "data"] and 456 is the attachment ID; split
        // drops trailing empty strings, so a trailing slash still gives five parts.
        String[] parts = pathInfo.split("/");
        // The first segment is not checked; only the segment count and the three fixed words must
        // match.
        if (parts.length != 5 || !"child".equals(parts[1]) || !"attachment".equals(parts[2]) ||
                !"data".equals(parts[4])) {
            logger.warn("Invalid filter URI: {}", originalPathInfo);
            return null;
        }

        String attachmentIdStr = parts[3];
        long attachmentId;
        try {
            attachmentId = Long.parseLong(attachmentIdStr);
        } catch (NumberFormatException e) {
            logger.error("Invalid attachment ID specified: {}", originalPathInfo);
            return null;
        }

        try {
            // An attachment unknown to LockService throws and is logged, and the method returns
            // null so the request passes through.
            return lockService.getLock(attachmentId);
        } catch (LockpointAttachmentNotFoundException e) {
            logger.error("Could not find Lockpoint attachment for attachment ID {}", attachmentId);
            return null;
        }
    }

    @Override
    public void doFilter(@Nonnull AttachmentLockInfo lock, HttpServletRequest request,
                         HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // May be null for an anonymous request; the user is passed on to isUploadAllowed as is.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        logger.debug("Validating request for user {} on URI {} of attachment {}",
                user, request.getRequestURI(), lock.getAttachmentId());

        // The permission check runs in its own transaction, separate from the one used for denial.
        final UploadPermission lockStatus = transactionTemplate.execute(() ->
                lockHelper.isUploadAllowed(lock, user, false));

        if (lockStatus.isAllowed()) {
            logger.debug("Permitting attachment {} for user {}", lock.getAttachmentId(), user);
            chain.doFilter(request, response);
        } else {
            String message = lockStatus.getMessage();
            // Denial runs in a transaction because the debug message queries the lock helper for
            // lock state and owner before the 409 is written.
            transactionTemplate.execute(() -> {
                logger.debug("Denying attachment {} for user {}; file is {} (locking user: {})",
                        lock.getAttachmentId(), user, lockHelper.isLockedByAnyone(lock) ? "locked" : "not locked",
                        lockHelper.getLockOwner(lock));
                sendErrorResponse(response, HttpServletResponse.SC_CONFLICT, message);
                return null;
            });
        }
    }
}
