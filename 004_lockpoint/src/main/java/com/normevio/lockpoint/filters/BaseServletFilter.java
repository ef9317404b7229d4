package com.normevio.lockpoint.filters;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Narrows generic servlet calls to HTTP ones and offers a shared JSON error writer.
 */
public abstract class BaseServletFilter implements Filter
{
	private final static Logger log = LoggerFactory.getLogger(BaseServletFilter.class);

	/**
	 * Implement in case you need initialization
	 *
	 * @param filterConfig Servlet container-provided config object
	 */
	@Override
	public void init(FilterConfig filterConfig)
	{
		// NOOP - intended to be implemented per-filter
	}

	/**
	 * This is the core method that must be implemented to fulfill the Servlet Filter API. To keep things simpler
	 * between this and implementing classes, this will abstract out checking the casting of the servlet request/response
	 * to the HTTP versions.
	 * This will better help to avoid errors and duplicating "type checking" code.
	 * @param servletRequest Request object passed in by the servlet container
	 * @param servletResponse Response object passed in by the servlet container
	 * @param filterChain Filter chain object for passing the request on
	 */
	@Override
	@SneakyThrows
	public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
	{
		// Non-HTTP requests skip the subclass logic entirely and go straight down the chain.
		if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse)
		{
			doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, filterChain);
		}
		else
		{
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	/**
	 * Implement this instead of doFilter(), implementing classes can and probably should wrap the input request
	 * and response with their relevant wrapper classes that would be used in the implementation.
	 * @param request HTTP request object passed in by the servlet container
	 * @param response HTTP response object passed in by the servlet container
	 * @param chain Filter chain object for passing the request on
	 */
	public abstract void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain);

	/**
	 * Implement if needing to manually destroy any resources
	 */
	@Override
	public void destroy()
	{
		// NOOP - intended to be implemented per-filter
	}

	/**
	 * Utility method for sending back an arbitrary JSON error response
	 * @param response The HTTP response object
	 * @param statusCode Status code to use
	 * @param message Message to include under json.message
	 */
	@SuppressWarnings("SameParameterValue")
	public void sendErrorResponse(final HttpServletResponse response, final int statusCode, final String message)
	{
		// Status and headers are set before the writer is obtained, because they can no longer
		// change once the body is written.
		response.setStatus(statusCode);
		response.setContentType("application/json");
		response.setHeader("Cache-Control", "no-store");
		// Body looks like {"statusCode":409,"message":"..."}. The writer is closed afterwards, so
		// callers must not write to the response again.
		try (PrintWriter writer = response.getWriter())
		{
			JsonObject errorJson = Json.object()
					.add("statusCode", statusCode)
					.add("message", message);
			errorJson.writeTo(writer);
		}
		catch (IOException e)
		{
			log.error("Could not write JSON response", e);
		}
	}

}
