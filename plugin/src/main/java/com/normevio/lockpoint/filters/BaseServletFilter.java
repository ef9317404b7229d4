/*
 * Servlet Filter base class that narrows generic servlet requests to HTTP ones before calling the
 * subclass's HTTP doFilter. The init and destroy lifecycle methods are empty. A helper writes
 * small JSON error bodies so that subclasses can reject a request without continuing the chain.
 */
package com.normevio.lockpoint.filters;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseServletFilter implements Filter
{
    private static final Logger logger = LoggerFactory.getLogger(BaseServletFilter.class);

    public BaseServletFilter()
    {
    }

    public void init(FilterConfig filterConfig)
    {
    }

    /**
     * Declared final so subclasses cannot skip the type check; non-HTTP requests or responses go
     * straight down the chain.
     */
    public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse))
        {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;

        doFilter(httpRequest, httpResponse, filterChain);
    }

    public abstract void doFilter(HttpServletRequest servletRequest, HttpServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    public void destroy()
    {
    }

    /**
     * Produces a body such as {"statusCode":409,"message":"..."}, and no-store keeps caches from
     * reusing it. Try-with-resources closes the writer, so callers must not write more afterwards.
     * An IOException is logged rather than rethrown, which leaves the status and headers set but
     * the body possibly missing.
     */
    public void sendErrorResponse(HttpServletResponse httpResponse, int statusCode, String message)
    {
        httpResponse.setStatus(statusCode);
        httpResponse.setContentType("application/json");
        httpResponse.setHeader("Cache-Control", "no-store");
        try (PrintWriter out = httpResponse.getWriter()) {
            JsonObject json = Json.object()
                    .add("statusCode", statusCode)
                    .add("message", message);
            json.writeTo(out);
        } catch (IOException e) {
            logger.error("Could not write JSON response", e);
        }
    }
}
