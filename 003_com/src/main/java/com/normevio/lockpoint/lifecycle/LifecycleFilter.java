/*
 * A servlet filter that starts StartupAndShutdown.finalInit when the filter is initialised. While
 * finalInit asks to be retried, it calls it again at the start of each request. It also wraps
 * requests whose URI contains the context path plus "/display" in a profiling span when profiling
 * is enabled.
 */
package com.normevio.lockpoint.lifecycle;

import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.ProfilingSpan;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(LifecycleFilter.class);
    private StartupAndShutdown startupAndShutdown;

    /**
     * Holds the last return value of finalInit, where true means the init must be retried on a
     * later request.
     */
    private boolean deferredInit = false;

    public LifecycleFilter(StartupAndShutdown startupAndShutdown) {
        this.startupAndShutdown = startupAndShutdown;
    }

    @Override
    public void init(FilterConfig config) {
        logger.debug("Cenote Lifecycle Filter init called");
        deferredInit = startupAndShutdown.finalInit();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

            // If init needs to be done and isn't already running, let's do it to get things set up
            if (deferredInit) {
                logger.debug("Performing deferred finalInit");
                // finalInit returns false when another thread is already running it, which ends
                // the retries here.
                deferredInit = startupAndShutdown.finalInit();
        }

        if (Profiler.isEnabled() && request instanceof HttpServletRequest) {
            String url = ((HttpServletRequest) request).getRequestURI();
            // With context path "/wiki", a URI such as "/wiki/display/X" is profiled, while a null
            // URI or any other path passes through unwrapped.
            if (url == null || !url.contains(((HttpServletRequest) request).getContextPath() + "/display")) {
                chain.doFilter(request, response);
            } else {
                // try-with-resources closes the span even when the chain throws.
                try (ProfilingSpan span = Profiler.startSpan("request: " + url)) {
                    chain.doFilter(request, response);
                }
            }
        } else {
            chain.doFilter(request, response);
        }
    }
}
