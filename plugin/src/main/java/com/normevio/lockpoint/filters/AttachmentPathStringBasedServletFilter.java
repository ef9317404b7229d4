/*
 * Base filter that turns a request path into an attachment lock and runs subclass logic only when
 * that lock applies to the current user. The steps run in order: an optional header gate,
 * stripping the context path, subclass resolution of the path to an AttachmentLockInfo, and a VIEW
 * permission check for the current user. The abstract lock-aware doFilter is reached only if every
 * step succeeds; any step that fails passes the request unchanged down the chain.
 */
package com.normevio.lockpoint.filters;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.CompanionEventHelper;
import com.normevio.lockpoint.services.LockpointConfluencePermissionService;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AttachmentPathStringBasedServletFilter extends BaseServletFilter
{

    /**
     * When true, requests without the companion user-agent marker bypass this filter entirely.
     */
    private final boolean headerRequired;
    private final LockpointConfluencePermissionService permissionService;

    public AttachmentPathStringBasedServletFilter(LockpointConfluencePermissionService permissionService, boolean headerRequired)
    {
        this.headerRequired = headerRequired;
        this.permissionService = permissionService;
    }

    @Override
    public void doFilter(HttpServletRequest servletRequest, HttpServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (headerRequired && !hasInternalHeader(servletRequest))
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        String path = servletRequest.getRequestURI();

        String contextPath = servletRequest.getContextPath();
        if (path.startsWith(contextPath))
        {
            // For example, URI "/confluence/rest/api/content/42" with context "/confluence"
            // becomes "/rest/api/content/42"; with a root context of "" the path is unchanged.
            path = path.substring(contextPath.length());
        }

        AttachmentLockInfo lock = getAttachmentFromPath(path, servletRequest);
        // Null means the subclass found no relevant attachment for this path, so the filter has no
        // opinion.
        if (lock == null)
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // return if the user is not permitted to view the attachment anyway
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The request is passed on rather than refused, so this filter never blocks a user who
        // cannot view the attachment.
        if (!permissionService.hasPermission(user, Permission.VIEW, lock.getAttachment()))
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Hands over to the subclass overload, which decides whether to continue the chain or
        // write its own response.
        doFilter(lock, servletRequest, servletResponse, filterChain);
    }

    private static boolean hasInternalHeader(HttpServletRequest httpServletRequest){
        String userAgentHeaderName = CompanionEventHelper.getUserAgentHeaderName();
        String headerValue;
        // A missing header yields false; a present header matches if it contains the marker
        // anywhere, not only on exact equality.
        if((headerValue = httpServletRequest.getHeader(userAgentHeaderName)) != null){
            return headerValue.contains(CompanionEventHelper.getUserAgentValue());
        }

        return false;
    }

    /**
     * Returning null lets the request through untouched.
     */
    public abstract AttachmentLockInfo getAttachmentFromPath(String path, HttpServletRequest request);

    /**
     * The filter logic to run once a valid target attachment for the filter has been identified.
     */
    public abstract void doFilter(@Nonnull final AttachmentLockInfo lock,
                                  final HttpServletRequest request, final HttpServletResponse response,
                                  final FilterChain filters) throws IOException, ServletException;
}
