package com.normevio.lockpoint.lifecycle;

import com.atlassian.confluence.server.ApplicationState;
import com.atlassian.confluence.server.ApplicationStatusService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps track of whether or not the plugin is currently available for use
 */
@Component
public class PluginState {

	private static final Logger logger = LoggerFactory.getLogger(PluginState.class);

	private final ApplicationStatusService applicationStatusService;

	/**
	 * Volatile, so a write from one thread is seen by readers on other threads without locking.
	 */
	private volatile boolean finalInitPerformed;
	/**
	 * Only ever turned on; nothing here resets it, so once set the plugin reports ready for the
	 * rest of this bean's life.
	 */
	private volatile boolean readyOverride;

	@Inject
	public PluginState(final @ComponentImport ApplicationStatusService applicationStatusService) {
		finalInitPerformed = false;
		readyOverride = false;

		this.applicationStatusService = applicationStatusService;
	}

	public final boolean getFinalInitPerformed() {
		return finalInitPerformed;
	}

	public final void setFinalInitPerformed(boolean finalInitPerformed) {
		logger.debug("Set FIP={}", finalInitPerformed);
		this.finalInitPerformed = finalInitPerformed;
	}

	/**
	 * Returns true if the plugin can do something useful. For our purposes,
	 * it's ready when the app is fully up and running or the "ready override"
	 * has been turned on
	 *
	 * @return true if ready
	 */
	public final boolean isReady() {

		// The application state is queried on every call rather than cached, so readiness follows
		// the live state unless overridden.
		if (isApplicationRunning() || readyOverride) {
			return true;
		}

		return false;
	}

	/**
	 * Turns on "ready" even in cases where {@code isApplicationRunning()}
	 * returns false. The argument is ignored.
	 */
	public final void overrideReady(boolean state) {
		readyOverride = true;
	}

	/*
	 * private methods
	 */

	/**
	 * Checks the running state to determine ready-ness via the
	 * ApplicationStatusService
	 *
	 * @return true if the application is fully running
	 */
	private boolean isApplicationRunning() {
		ApplicationState state = this.applicationStatusService.getState();
		// Only RUNNING counts; any other ApplicationState is treated as not running.
		if (state == ApplicationState.RUNNING) {
			return true;
		}

		return false;
	}

}
