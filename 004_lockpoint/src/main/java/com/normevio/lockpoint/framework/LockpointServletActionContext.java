package com.normevio.lockpoint.framework;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/*
 * Gives access to the current servlet request, response and context through an injected dependency.
 */
public interface LockpointServletActionContext {

    /**
     * DeferredMessageManager treats a null result here as meaning there is no current request.
     */
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    String getContextName();

    ServletContext getServletContext();

}
