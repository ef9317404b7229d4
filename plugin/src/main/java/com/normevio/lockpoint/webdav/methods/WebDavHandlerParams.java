package com.normevio.lockpoint.webdav.methods;

import com.atlassian.confluence.user.ConfluenceUser;
import com.normevio.lockpoint.PageAttachmentInfo;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows to specify parameters for handling various filters for the mounted
 * servlet
 */
public class WebDavHandlerParams {
    public HttpServletRequest request;
    public HttpServletResponse response;
    public FilterChain filterChain;
    public PageAttachmentInfo attachment;
    public ConfluenceUser user;
    /**
     * Target of a request that names a destination. It may be null and is checked only when
     * mustDenyLockedFilesDestination is true.
     */
    public PageAttachmentInfo destination;

}
