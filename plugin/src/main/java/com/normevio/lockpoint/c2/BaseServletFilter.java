/*
 * Base for the plugin's servlet filters: it narrows the generic Filter callback to HTTP types and
 * offers a shared JSON error writer. The container calls the final doFilter, which forwards
 * non-HTTP traffic untouched and otherwise invokes the abstract HTTP overload that subclasses
 * implement.
 */
package com.normevio.lockpoint.c2;

import com.normevio.lockpoint.CompanionEventWrapper;
import com.normevio.lockpoint.c2.model.ErrorResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseServletFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(BaseServletFilter.class);

    public void init(FilterConfig filterConfig) {
        // Ignore.
    }

    /**
     * Final so that every subclass keeps this type check; subclasses override only the HTTP
     * overload below.
     */
    public final void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // Skip... Allow any other request to pass through
        if ((!(request instanceof HttpServletRequest)) || (!(response instanceof HttpServletResponse))) {
            chain.doFilter(request, response);
            return;
        }

        // Otherwise, the filter gets to do its own work on HttpServletRequests and HttpServletResponses.
        BaseServletFilter.this.doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    public void destroy() {
        // Ignore.
    }

    /**
     * Writes an ErrorResponse built from the status code and message as JSON, with caching
     * disabled so clients do not reuse the error.
     */
    public void sendErrorResponse(HttpServletResponse response, int statusCode, String message) {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        response.setHeader("Cache-Control", "no-store");

        // Try-with-resources closes the writer, which ends the body; a write failure is only
        // logged, so callers cannot tell that the body was lost.
        try (PrintWriter writer = response.getWriter()) {
            ObjectMapper objectMapper = CompanionEventWrapper.createJsonMapper();
            objectMapper.writeValue(writer, new ErrorResponse(statusCode, message));
        } catch (IOException e) {
            logger.error("Could not write JSON response", e);
        }
    }
}
