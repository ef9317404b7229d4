/*
 * Limits the subclass's lock check to requests from the companion client, identified by a
 * substring of the user-agent header. For those requests, the context path is stripped from the
 * request URI and the subclass maps the remaining path to a lock. Only a non-null lock reaches the
 * subclass's four-argument doFilter; every other request goes straight down the chain.
 */
package com.normevio.lockpoint.c2;

import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.CompanionEventWrapper;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AttachmentPathStringBasedServletFilter extends BaseServletFilter {
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // If this isn't a token-auth request, let it pass through.
        if (!isTokenAuthRequest(request)) {
            chain.doFilter(request, response);
            return;
        }

        String contextPath = request.getContextPath();
        String pathInfo = request.getRequestURI();
        // For context path "/confluence" and URI "/confluence/rest/x", pathInfo becomes "/rest/x";
        // an empty context path leaves the URI unchanged.
        if (pathInfo.startsWith(contextPath)) {
            pathInfo = pathInfo.substring(contextPath.length());
        }
        final AttachmentLockInfo lock = getAttachmentFromPath(pathInfo, request);
        if (lock == null) {
            // No Lockpoint attachment could be resolved from the path, so let it pass through.
            chain.doFilter(request, response);
            return;
        }

        doFilter(lock, request, response, chain);
    }

    private static boolean isTokenAuthRequest(HttpServletRequest request) {
        String userAgent = request.getHeader(CompanionEventWrapper.getUserAgentHeaderName());
        if (userAgent == null) {
            return false;
        }
        // A substring match, so the companion marker may sit anywhere among other user-agent
        // tokens.
        return userAgent.contains(CompanionEventWrapper.getCompanionUserAgent());
    }

    public abstract AttachmentLockInfo getAttachmentFromPath(String pathInfo, HttpServletRequest request);

    public abstract void doFilter(@Nonnull AttachmentLockInfo lock, HttpServletRequest request,
                                  HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;
}
