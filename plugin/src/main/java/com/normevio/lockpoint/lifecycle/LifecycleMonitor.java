/*
 * Acts as an application lifecycle hook that does nothing at startup. At shutdown it looks up the
 * StartupAndShutdown component through the plugin container manager and asks it to disable the
 * plugin's functions.
 */
package com.normevio.lockpoint.lifecycle;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Causes deactivation of Cenote functions on shutdown
 */
public class LifecycleMonitor implements LifecycleItem {

	private static final Logger logger = LoggerFactory.getLogger(LifecycleMonitor.class);

	/**
	 * Nothing to do on startup
	 */
	public void startup(LifecycleContext lifecycleContext) {
	}

	/**
	 * Disables Lockpoint functions on shutdown
	 * @param lifecycleContext Ignored
	 */
	public void shutdown(LifecycleContext lifecycleContext) {
		logger.debug("Lifecycle monitor: got shutdown event");

		LockpointPluginContainerManager containerManager = LockpointPluginContainerManager.getInstance();
		// Without the container manager the component cannot be reached, so shutdown only logs the
		// problem and returns.
		if (containerManager == null) {
			logger.error("LifecycleMonitor could not get APCM");
			return;
		}

		// The component is looked up by the bean name startupAndShutdown;
		// disableLockpointFunctions itself skips the teardown if final initialization never
		// completed.
		StartupAndShutdown startupAndShutdown = containerManager.getComponent("startupAndShutdown", StartupAndShutdown.class);
		startupAndShutdown.disableLockpointFunctions();
	}

}
