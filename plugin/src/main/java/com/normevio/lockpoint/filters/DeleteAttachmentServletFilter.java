/*
 * Intercepts DELETE requests to the REST content endpoint and answers 409 when the target
 * attachment is locked by another user; otherwise the delete proceeds. The header gate is off, so
 * every client is checked. getAttachmentFromPath narrows the request by path prefix, HTTP method,
 * numeric id, existence and attachment type, then loads the lock record. Any miss or exception
 * returns null, and the base class then passes the request through. Content lookups and lock
 * queries each run inside their own transaction template call.
 */
package com.normevio.lockpoint.filters;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AnonymousSiteAccess
public class DeleteAttachmentServletFilter extends AttachmentPathStringBasedServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(DeleteAttachmentServletFilter.class);

    private final TransactionTemplate transactionTemplate;
    private final LockService lockService;
    private final LockHelper lockHelper;
    private final ContentService contentService;

    @Inject
    public DeleteAttachmentServletFilter(@ComponentImport final TransactionTemplate transactionTemplate, @ComponentImport final ContentService contentService, final LockpointConfluencePermissionService permissionService, final LockService lockService, LockHelper lockHelper)
    {
        // False turns off the user-agent header gate in the base class.
        super(permissionService, false);
        this.transactionTemplate = transactionTemplate;
        this.lockService = lockService;
        this.lockHelper = lockHelper;
        this.contentService = contentService;
    }

    @Override
    public AttachmentLockInfo getAttachmentFromPath(final String path, final HttpServletRequest request) {
        try{
            // Parse the attachment ID from the path; format should be /rest/api/content/${attachmentId}
            if(!path.startsWith("/rest/api/content/")) {
                return null;
            }

            // Other methods on the same path, such as GET, are not intercepted.
            if(!("DELETE").equals(request.getMethod())) {
                return null;
            }

            // 18 is the length of "/rest/api/content/", so "/rest/api/content/12345" yields
            // "12345"; a path with further segments, such as ".../12345/child", fails parsing
            // below and passes through.
            final String idText = path.substring(18);
            final long contentId;

            try {
                contentId = Long.parseLong(idText);
            } catch(NumberFormatException e) {
                logger.error("Invalid attachment ID specified: {}", path);
                return null;
            }

            // No expansions are requested, because only the content type is read below.
            Optional<Content> attachment = transactionTemplate.execute(() -> this.contentService.find(new Expansion[0]).withId(ContentId.of(contentId)).fetch());
            if (!attachment.isPresent()) {
                return null;
            }

            Content content = attachment.get();
            // Pages and other non-attachment content deleted through this endpoint are not
            // filtered.
            if (content.getType() != ContentType.ATTACHMENT) {
                return null;
            }

            // An attachment without a lockpoint record is logged and yields null, so its deletion
            // proceeds normally.
            return transactionTemplate.execute(() -> {
                try {
                    return this.lockService.getLock(contentId);
                } catch (LockpointAttachmentNotFoundException e) {
                    logger.error("Could not find Lockpoint attachment for attachment ID {}", contentId);
                    return null;
                }
            });
        } catch(Throwable t) {
            // Catching Throwable means any failure while resolving the attachment lets the request
            // through instead of failing it.
            logger.error("Caught exception trying to shim attachment deletion request", t);
            return null;
        }
    }

    @Override
    public void doFilter(@Nonnull final AttachmentLockInfo lock, final HttpServletRequest request, final HttpServletResponse response, final FilterChain filters) throws IOException, ServletException {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        logger.debug("Validating delete request for user {} on URI {} of contentId {}", user, request.getRequestURI(), lock.getAttachmentId());

        // Only allow the deletion if the attachment is not locked by another user
        boolean lockedByOtherUser = transactionTemplate.execute(() -> {
            return lockHelper.isLockedByAnotherUser(lock);
        });

        if(lockedByOtherUser) {
            // The debug message calls getLockOwner, so it also runs in a transaction; returning
            // null only satisfies the callback's result type.
            transactionTemplate.execute(() -> {
                logger.debug("Denying attachment delete {} for user {}; file is already locked by user: {}", lock.getAttachmentId(), user, lockHelper.getLockOwner(lock));
                return null;
            });
            // The chain is not continued, so the delete is never performed; the client receives
            // 409 Conflict with a JSON body.
            sendErrorResponse(response, HttpServletResponse.SC_CONFLICT, "Attachment is locked by another user.");
        } else {

            // not locked by another user, so allow deletion
            logger.debug("Permitting deletion of attachment {} for user {}", lock.getAttachmentId(), user);
            // Continuing the chain lets the normal delete handling run.
            filters.doFilter(request, response);
        }
    }
}
