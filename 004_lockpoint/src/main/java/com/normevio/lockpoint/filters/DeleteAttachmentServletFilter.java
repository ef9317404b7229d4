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
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.activeobjects.exceptions.LockpointAttachmentNotFoundException;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks DELETE of a locked attachment by anyone other than the lock holder. Passes the request on
 * for other methods, paths and content types, and whenever a lookup fails.
 */
@AnonymousSiteAccess
public class DeleteAttachmentServletFilter extends AttachmentPathStringBasedServletFilter
{
	private final static Logger log = LoggerFactory.getLogger(DeleteAttachmentServletFilter.class);
	private final TransactionTemplate transactionTemplate;
	private final LockService lockService;
	private final LockHelper lockHelper;
	private final ContentService contentService;

	@Inject
	public DeleteAttachmentServletFilter(
			final @ComponentImport TransactionTemplate transactionTemplate,
			final @ComponentImport ContentService contentService,
			final LockpointConfluencePermissionService lockpointConfluencePermissionService,
			final LockService lockService,
			final LockHelper lockHelper
	)
	{
		// The Lockpoint header check is off, so deletes from any client are inspected.
		super(lockpointConfluencePermissionService, false);
		this.transactionTemplate = transactionTemplate;
		this.lockService = lockService;
		this.lockHelper = lockHelper;
		this.contentService = contentService;
	}

	/**
	 * Return the lock of the requested attachment, or null if the attachment could not be found or an error occurred
	 *
	 * @param path    The relative request path (i.e. like /rest/api/content)
	 * @param request Pass the original request for access to cookies, etc. if needed
	 * @return The AttachmentLock object for the request, or null if not found
	 */
	@Override
	public AttachmentLock getAttachmentFromPath(final String path, final HttpServletRequest request)
	{
		try
		{
			// Only paths of the form /rest/api/content/<id> are considered.
			final String criteria = "/rest/api/content/";
			if (!path.startsWith(criteria))
			{
				return null;
			}

			// only applies to DELETE attachment operations
			if (!"DELETE".equals(request.getMethod()))
			{
				return null;
			}

			// The remainder must be a bare number. "/rest/api/content/123/child" leaves
			// "123/child", which fails to parse and returns null.
			final String remainder = path.substring(criteria.length());
			final long attachmentId;
			try
			{
				attachmentId = Long.parseLong(remainder);
			}
			catch (final NumberFormatException e)
			{
				log.error("Invalid attachment ID specified: {}", path);
				return null;
			}

			// validate this is an attachment by looking up the content.
			final Optional<Content> contentOptional = this.transactionTemplate.execute(() -> this.contentService.find(new Expansion[0]).withId(ContentId.of(attachmentId)).fetch());
			if (!contentOptional.isPresent())
			{
				return null;
			}

			Content confluenceAttachment = contentOptional.get();
			if (confluenceAttachment.getType() != ContentType.ATTACHMENT)
			{
				return null;
			}

			// Runs in a transaction because lockService is used here through transactionTemplate.
			// An attachment unknown to Lockpoint yields null, and the delete proceeds.
			return this.transactionTemplate.execute(() -> {
				try
				{
					return lockService.getLock(attachmentId);
				}
				catch (LockpointAttachmentNotFoundException e)
				{
					log.error("Could not find Lockpoint attachment for attachment ID {}", attachmentId);
					return null;
				}
			});
		}
		catch (final Throwable t)
		{
			// on error the delete request is let through
			log.error("Caught exception trying to shim attachment deletion request", t);
		}

		return null;
	}

	/**
	 * Let stuff through as normal if the attachment is not locked, or the person trying to delete the attachment
	 * is the lock holder. If another user attempts to delete the attachment, send a 409 Conflict error.
	 *
	 * @param lock    The AttachmentLock object for the request, if found.
	 * @param request HTTP request object
	 * @param response   HTTP response object
	 * @param chain   Filter chain for passing the request on
	 */
	@Override
	@SneakyThrows
	public void doFilter(
			final @Nonnull AttachmentLock lock,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain chain)
	{
		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		log.debug("Validating delete request for user {} on URI {} of contentId {}", user, request.getRequestURI(), lock.getContentId());
		// The lock check runs inside a transaction. Only the boolean result leaves it.
		final boolean lockedByAnotherUser = transactionTemplate.execute(() -> lockHelper.isLockedByAnotherUser(lock));

		if (lockedByAnotherUser)
		{
			// getLockOwner is likewise called inside a transaction, even though only for logging.
			transactionTemplate.execute(() -> {
				log.debug("Denying attachment delete {} for user {}; file is already locked by user: {}",
						lock.getContentId(), user, lockHelper.getLockOwner(lock));
				return null;
			});
			// 409 Conflict, and the chain is not continued, so the delete never reaches
			// Confluence.
			sendErrorResponse(response, 409, "Attachment is locked by another user.");
			return;
		}

		log.debug("Permitting deletion of attachment {} for user {}", lock.getContentId(), user);
		chain.doFilter(request, response);
	}
}
