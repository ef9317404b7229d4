package com.normevio.lockpoint.modules.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This is the class for the runnable class that checks licensure on a timed job for management
 * of plugin state.
 */
@SuppressWarnings("unused") // used via spring scan
@Component
public class LcJob implements JobRunner
{
	private static final Logger logger = LoggerFactory.getLogger(LcJob.class);

	private final SimpleLicenseManager licenseManager;
	private final StartupAndShutdown startupAndShutdown;
	private final PluginState pluginState;

	/**
	 * Creates a new LcJob
	 *
	 * @param licenseManager    see {@link SimpleLicenseManager}
	 * @param startupAndShutdown see {@link StartupAndShutdown}
	 * @param pluginState       see {@link PluginState}
	 */
	@Inject
	public LcJob(SimpleLicenseManager licenseManager, StartupAndShutdown startupAndShutdown, PluginState pluginState)
	{
		this.startupAndShutdown = startupAndShutdown;
		this.licenseManager = licenseManager;
		this.pluginState = pluginState;
	}

	/**
	 * Checks the status of the license to disable the plugin if not valid anymore, or to enable it again once valid.
	 *
	 * @param jobRunnerRequest a request
	 * @return a response, always "success".
	 */
	@Override
	@Nullable
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest)
	{
		// The license is read once, so at most one branch below runs: a disable when invalid, an
		// enable when valid.
		boolean valid = licenseManager.licenseIsValid();
		if (!valid && pluginState.getFinalInitPerformed())
		{
			logger.debug("D Lockpoint fn");
			startupAndShutdown.disableLockpointFunctions();
		}
		// Re-enabling requires pluginState to report initialized. Before that, a valid license
		// changes nothing.
		if (valid && pluginState.isReady() && !pluginState.getFinalInitPerformed())
		{
			logger.debug("E Lockpoint fn");
			startupAndShutdown.finalInit();
		}
		// Success is returned whether or not the plugin state changed.
		return JobRunnerResponse.success();
	}
}
