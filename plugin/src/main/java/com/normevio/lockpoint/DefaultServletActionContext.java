/*
 * Implements LockpointServletActionContext by forwarding each call to the static accessors of
 * Struts' ServletActionContext, which read the action context bound to the current thread. The
 * context name comes directly from ActionContext.getActionName().
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.opensymphony.xwork2.ActionContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

/**
 * An ServletActionContext implementation which serves as a wrapper
 * around the Struts ServletActionContext.
 */

public final class DefaultServletActionContext implements LockpointServletActionContext {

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
        ActionContext context = ServletActionContext.getContext();
        // When no ActionContext is available, null is returned instead of dereferencing it, so
        // callers must handle a null name.
        if (context != null) {
            return context.getActionName();
        } else {
            return null;
        }
    }
}
