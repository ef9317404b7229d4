/*
 * Implements LockpointServletActionContext as a plain forwarder to Struts' ServletActionContext,
 * except that the context name is read by calling ActionContext.getName() through reflection. That
 * Method is looked up once in the constructor and reused by every getContextName() call, so if the
 * method cannot be found, construction fails instead of each later call.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.framework.LockpointServletActionContext;
import com.opensymphony.xwork2.ActionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ServletActionContext implementation which serves as a wrapper
 * around the Struts ServletActionContext.
 *
 * This class uses reflection to access the getName() method of
 * the ActionContext.
 */

public final class ReflectiveServletActionContext implements LockpointServletActionContext {
    private static final Logger log = LoggerFactory.getLogger(ReflectiveServletActionContext.class);
    /**
     * Set once in the constructor and never null afterwards, because the constructor throws if the
     * lookup fails.
     */
    private final Method getNameMethod;

    @SuppressWarnings("Duplicates")
    public ReflectiveServletActionContext() {
        try {
            this.getNameMethod = ActionContext.class.getMethod("getName");
        } catch (Throwable e) {
            // Any lookup failure, such as NoSuchMethodException, is rethrown as is, neither
            // wrapped nor declared on the constructor.
            throw sneakyThrow(e);
        }
    }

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
        if (context == null) {
            return null;
        }

        try {
            // The result of getName() is cast to String. An access failure, or an exception thrown
            // inside getName(), is logged and becomes null, the same value returned when no
            // context exists.
            return (String) getNameMethod.invoke(context);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Could not get context name", e);
            return null;
        }
    }

    /**
     * The cast to the generic T lets the compiler treat a checked throwable as unchecked. The
     * method always throws; its RuntimeException return type only lets callers write 'throw
     * sneakyThrow(e)'.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
