/*
 * Times page-view requests when profiling is enabled, and passes every request down the chain
 * exactly once. Only HTTP requests whose URI contains the context path plus /display, or contains
 * /pages/, are wrapped in a profiling span named after the URI.
 */
package com.normevio.lockpoint.lifecycle;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;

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

/**
 * Selectively wraps profiling around requests
 */
@UnrestrictedAccess
public class ProfilingFilter implements Filter {

	private final static Logger logger = LoggerFactory.getLogger(ProfilingFilter.class);

	@Override
	public void init(FilterConfig filterConfig) {

	}

	@Override
	public void doFilter(ServletRequest servletRequest,
						 ServletResponse servletResponse,
						 FilterChain filterChain) throws IOException, ServletException {

		if (!Profiler.isEnabled() ||
			!(servletRequest instanceof HttpServletRequest)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		String requestURI = ((HttpServletRequest) servletRequest).getRequestURI();
		// With context path /wiki, for example, /wiki/display/SPACE/Page and
		// /wiki/pages/viewpage.action are profiled, but /wiki/rest/api is not; a null URI also
		// skips profiling.
		if (requestURI == null ||
			(!requestURI.contains(((HttpServletRequest) servletRequest).getContextPath() + "/display") &&
			 !requestURI.contains("/pages/"))) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// try-with-resources closes the span even when the chain throws, so the span covers all
		// downstream work.
		try (ProfilingSpan span = Profiler.startSpan("request: " + requestURI)) {
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void destroy() {

	}

}
