/*
 * Exposes the current Struts request, response, servlet context and action name by forwarding each
 * call to the static ServletActionContext accessors, so callers reach them through the
 * LockpointServletActionContext interface.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.opensymphony.xwork2.ActionContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

/**
 *
 * This class is a simple implementation of LockpointServletActionContext.
 *
 */
public final class ServletActionContextImpl implements LockpointServletActionContext {

    @Override
    public final HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    }

    @Override
    public final HttpServletResponse getResponse() {
        return ServletActionContext.getResponse();
    }

    @Override
    public final ServletContext getServletContext() {
        return ServletActionContext.getServletContext();
    }

    @Override
    public final String getContextName() {
        // When ServletActionContext has no current action context, the name is null.
        ActionContext ac = ServletActionContext.getContext();
        if (ac != null) {
            return ac.getActionName();
        }
        return null;
    }
}
