package com.normevio.lockpoint.filters;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.RequiredHeader;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Resolves the attachment named in a request path, then hands it to the subclass once the request
 * passes the optional header check and the view-permission check.
 */
public abstract class AttachmentPathStringBasedServletFilter extends BaseServletFilter
{
	// Should a check be done for the existence of the request header denoting that it is being processed by Lockpoint?
	private final boolean headerRequired;

	private final LockpointConfluencePermissionService permissionService;

	/**
	 * Create a new filter for handling requests with an attachment embedded in the path.
	 *
	 * @param permissionService  The service to check for user permissions in.
	 * @param requireHeaderCheck If true, the request header check will be checked to verify the request is from
	 *                           Lockpoint; if false, this check will be skipped.
	 */
	public AttachmentPathStringBasedServletFilter(
			LockpointConfluencePermissionService permissionService,
			boolean requireHeaderCheck)
	{
		this.headerRequired = requireHeaderCheck;
		this.permissionService = permissionService;
	}

	@Override
	@SneakyThrows
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	{
		// When the header is required but absent, the request is passed on untouched.
		if (headerRequired && !hasRequiredHeader(request))
		{
			chain.doFilter(request, response);
			return;
		}

		final String basePath = request.getContextPath();
		String path = request.getRequestURI();
		// Strips the context path, e.g. context "/confluence" with URI
		// "/confluence/rest/api/content/123" gives "/rest/api/content/123". An empty context path
		// leaves the URI unchanged.
		if (path.startsWith(basePath))
		{
			path = path.substring(basePath.length());
		}

		// A null lock means the path is not handled by this filter, so the request continues
		// normally.
		final AttachmentLock attachmentLock = getAttachmentFromPath(path, request);
		if (attachmentLock == null)
		{
			chain.doFilter(request, response);
			return;
		}

		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Users without VIEW permission on the content are passed on unchanged. The subclass only
		// ever sees users who can view the attachment.
		if (!permissionService.hasPermission(user, Permission.VIEW, attachmentLock.getContent()))
		{
			chain.doFilter(request, response);
			return;
		}

		doFilter(attachmentLock, request, response, chain);
	}

	/**
	 * Checks for the existence of the Lockpoint request header, indicating that a request is being executed by Lockpoint itself.
	 *
	 * @param request The HTTP request to check for the header.
	 * @return True if the header is present, false if not
	 */
	private static boolean hasRequiredHeader(final HttpServletRequest request)
	{
		// Uses contains(), so the expected value may appear inside a longer header value and still
		// match.
		final String header = request.getHeader(RequiredHeader.getName());
		if (header == null || !header.contains(RequiredHeader.getValue()))
		{
			return false;
		}
		return true;
	}

	/**
	 * Extracts an attachment lock object from the request path. Should indicate if the attachment could not be found
	 * or there was an error.
	 *
	 * @param path    The relative request path (i.e. like /rest/api/content)
	 * @param request Pass the original request for access to cookies, etc. if needed
	 * @return The AttachmentLock object for the request, or null if not found
	 */
	public abstract AttachmentLock getAttachmentFromPath(final String path, final HttpServletRequest request);

	/**
	 * Implement logic here for letting a request pass through the Lockpoint filter.
	 *
	 * @param attachment The AttachmentLock object for the request, if found.
	 * @param request    HTTP request object
	 * @param response   HTTP response object
	 * @param chain      Filter chain for passing the request on
	 */
	public abstract void doFilter(@Nonnull final AttachmentLock attachment, HttpServletRequest request, HttpServletResponse response, FilterChain chain);
}
