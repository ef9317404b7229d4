/*
 * Mutable bundle of one request's servlet objects, resolved resource and user, handed to every
 * handler hook. When destinationResource is null, the destination lock check is skipped.
 */
package com.normevio.lockpoint.webdav.methods;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.WebDavResource;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebDavHandlerParams {
	public HttpServletRequest request;
	public HttpServletResponse response;
	public FilterChain filterChain;
    public WebDavResource resource;
    public ConfluenceUser user;
    
    public WebDavResource destinationResource;
}
