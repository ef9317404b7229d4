package com.normevio.lockpoint.lifecycle;

import com.atlassian.annotations.security.UnrestrictedAccess;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles deferred final initialization, if needed
 *
 * If it turns out not to be needed, or the deferred init is complete, this
 * filter passes through all requests transparently
 */
@UnrestrictedAccess
public class LifecycleFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(LifecycleFilter.class);

	private final StartupAndShutdown startupAndShutdown;
	/**
	 * True while finalInit() reports that it must be called again; false until init() runs.
	 */
	private volatile boolean finalInitDeferred = false;


	public LifecycleFilter(StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown = startupAndShutdown;
	}

	/*
	 * We do the finalInit(), check the response, and remember whether we should
	 * try again later
	 */
	@Override
	public void init(FilterConfig filterConfig) {
		logger.debug("Cenote Lifecycle Filter init called");

		// finalInit returns true when it needs a retry, so its result is stored directly as the
		// deferred flag.
		finalInitDeferred = startupAndShutdown.finalInit();
	}

	/*
	 * Nothing to do here
	 */
	@Override
	public void destroy() {
	}

	/*
	 * Retries a deferred final initialization on each request until it is
	 * no longer deferred
	 */
	@Override
	@SuppressWarnings("ConstantConditions")
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Once finalInit reports that no retry is needed, requests skip this branch. Every request
		// is still passed down the chain, whether or not final init succeeded.
		if (finalInitDeferred) {
			synchronized (this) {
				if (finalInitDeferred) {
					logger.debug("Performing deferred finalInit");
					finalInitDeferred = startupAndShutdown.finalInit();
				}
			}
		}

		chain.doFilter(request, response);
	}

}
