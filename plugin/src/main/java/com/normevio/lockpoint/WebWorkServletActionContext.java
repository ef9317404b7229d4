/*
 * Adapts WebWork's static ServletActionContext to the Lockpoint servlet action context interface,
 * so each getter returns what WebWork holds for the current action context.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class WebWorkServletActionContext implements LockpointServletActionContext {
    public HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    } 

    public HttpServletResponse getResponse() {
        return ServletActionContext.getResponse();
    } 

    public ServletContext getServletContext() {
        return ServletActionContext.getServletContext();
    } 

    public String getContextName() {
        final ActionContext actionContext = ServletActionContext.getContext();
        // Without an active ActionContext, the name is null rather than an exception.
        return (actionContext != null) ? actionContext.getName() : null;
    } 
}
