/*
 * Base for Struts interceptors that run a side task before the action. intercept calls the
 * subclass's before hook, logs and swallows anything it throws (Errors included), then always
 * invokes the action, so a failing hook never blocks the request.
 */
package com.normevio.lockpoint.struts.interceptors;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SafeAroundInterceptor implements Interceptor {
    private final static Logger log = LoggerFactory
        .getLogger(SafeAroundInterceptor.class);

    /**
     * Declared final so subclasses can change only before, never the order or the guaranteed
     * invoke.
     */
    public final String intercept(ActionInvocation invocation) throws Exception {
        try {
            before(invocation);
        } catch(Throwable e) {
            log.error("Could not execute 'before' on invocation for " + this, e);
        }
        return invocation.invoke();
    }

    protected abstract void before(ActionInvocation invocation);
}
