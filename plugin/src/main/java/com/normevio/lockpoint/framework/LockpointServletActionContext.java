package com.normevio.lockpoint.framework;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides access to the current servlet {@code request}, {@code response}, context
 * name and {@code servletContext}, independent of the web-action framework in use.
 */
public interface LockpointServletActionContext
{
    /**
     * Callers such as DeferredMessageManager treat a null request as meaning there is no current
     * request.
     */
    public HttpServletRequest getRequest();

    public HttpServletResponse getResponse();

    public String getContextName();

    public ServletContext getServletContext();
}
