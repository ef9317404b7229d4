/*
 * Coordinates turning the plugin's features on and off. afterPropertiesSet records the host build
 * number and marks properties as set. finalInit may be called repeatedly, by a filter or after a
 * license change, and it checks readiness. With a valid license it starts the framework and
 * cross-reference managers, hides three attachment action links, refreshes the web interface and
 * records completion in PluginState. disableLockpointFunctions reverses that work. Both paths run
 * under one shared lock so they never overlap, and each has its own in-progress flag so that
 * concurrent duplicate calls return at once.
 */
package com.normevio.lockpoint.lifecycle;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderInstaller;
import com.normevio.lockpoint.BuildInfo;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.xrefs.PluginLinksManager;
import com.normevio.lockpoint.xrefs.PluginXrefManager;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Handles plugin startup and shutdown service tasks
 * <p>
 * Final initialization has to wait until afterPropertiesSet() has run and
 * Velocity has been loaded. The return value from finalInit() tells the
 * caller whether it needs to be called again.
 */
@Component
public class StartupAndShutdown implements InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(StartupAndShutdown.class);

	private final PluginXrefManager xrefManager;
	private final PluginLinksManager linksManager;
	private final SimpleLicenseManager licenseManager;
	private final ApplicationProperties applicationProperties;
	private final WebInterfaceManager webInterfaceManager;
	private final PluginAccessor pluginAccessor;
	private final StringResourceLoaderInstaller stringResourceLoaderInstaller;
	private final FrameworkManager frameworkManager;
	private final PluginState pluginState;
	private final I18nResolver i18nResolver;

	/**
	 * Set only by afterPropertiesSet; finalInit defers until it is true.
	 */
	private volatile boolean propertiesSet;

	/**
	 * Static so that getBuildNumber works without an instance; it stays 0 until afterPropertiesSet
	 * runs.
	 */
	private static int buildNumber = 0;

	/**
	 * This is used to avoid the licensing error flooding the logs. It means that
	 * only a single error is reported per instance.
	 */
	private Boolean licenseErrorReported = false;

	/**
	 * Set under finalInitLock and cleared in finalInit's finally block, so a second caller that
	 * arrives mid-run returns false without waiting.
	 */
	private volatile boolean finalInitInProgress;
	/**
	 * Follows the same pattern under disableLock, so a concurrent disable call returns
	 * immediately.
	 */
	private volatile boolean disableInProgress;

	private final Object finalInitLock;
	private final Object disableLock;

	/**
	 * Shared by the start-up and tear-down paths so that starting and stopping the managers cannot
	 * interleave.
	 */
	private final Lock lock;

	@Inject
	public StartupAndShutdown(
			SimpleLicenseManager licenseManager,
			@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport ApplicationProperties applicationProperties,
			PluginXrefManager xrefManager,
			PluginLinksManager linksManager,
			@ComponentImport WebInterfaceManager webInterfaceManager,
			PluginState pluginState,
			StringResourceLoaderInstaller stringResourceLoaderInstaller,
			FrameworkManager frameworkManager,
			@ComponentImport I18nResolver i18nResolver
			) {

		propertiesSet = false;
		finalInitInProgress = false;
		disableInProgress = false;

		finalInitLock = new Object();
		disableLock = new Object();

		this.licenseManager = licenseManager;
		this.pluginAccessor = pluginAccessor;
		this.applicationProperties = applicationProperties;
		this.xrefManager = xrefManager;
		this.linksManager = linksManager;
		this.webInterfaceManager = webInterfaceManager;
		this.stringResourceLoaderInstaller = stringResourceLoaderInstaller;
		this.pluginState = pluginState;
		this.frameworkManager = frameworkManager;
		this.i18nResolver = i18nResolver;

		this.lock = new ReentrantLock();
	}


	@Override
	public void afterPropertiesSet() {
		// The build number must be numeric. Otherwise parseInt throws NumberFormatException,
		// propertiesSet stays false and finalInit keeps deferring.
		buildNumber = Integer.parseInt(this.applicationProperties.getBuildNumber());

		propertiesSet = true;
		logger.debug("Cenote Lockpoint v{} starting with Confluence build {}", BuildInfo.getVersion(), buildNumber);
	}

	/**
	 * Performs final initialization if possible
	 *
	 * @return true if it has to be called again later
	 */
	public final boolean finalInit() {
		logger.debug("Public finalInit");

		/*
		 * If afterPropertiesSet() hasn't been called yet, it means that Spring
		 * is still sorting itself out. Come back some other time
		 */
		synchronized (finalInitLock) {
			// true means try again later and false means stop retrying. For example, a call made
			// before Velocity loads returns true, and LifecycleFilter retries it on the next
			// request.
			if (!propertiesSet) {
				logger.debug("Deferring finalInit because afterPropertiesSet not executed");
				return true;
			} else if (finalInitInProgress) {
				logger.debug("Not performing finalInit because somebody else is!");
				return false;
			} else if (!stringResourceLoaderInstaller.isVelocityLoaded()) {
				logger.debug("Not performing finalInit because Velocity is not yet loaded");
				return true;
			}

			// Claiming the run inside the synchronized block makes check and claim atomic; the
			// heavier work then runs outside finalInitLock, under the shared lock.
			finalInitInProgress = true;
		}

		try {
			lock.lock();
			return performFinalInit();
		} finally {
			lock.unlock();
			// Cleared after the lock is released, whether performFinalInit returned normally or
			// threw.
			finalInitInProgress = false;
			logger.debug("Finished finalInit");
		}
	}

	private boolean performFinalInit() {
		/*
		 * If the plugin is not enabled yet, final initialization is deferred
		 */
		boolean isPluginEnabled = this.pluginAccessor.isPluginEnabled("com.obrono.plugins.lockpoint");
		logger.debug("Attempting FI - FIP={}", pluginState.getFinalInitPerformed());
		// A disabled plugin is the only deferral here. Once final init has been performed, further
		// calls do nothing and return false, which stops retries.
		if (!isPluginEnabled) {
			logger.debug("Lockpoint was not enabled when finalInit was called, so deferring");
			return true;
		} else if (pluginState.getFinalInitPerformed()) {
			return false;
		}

		logger.debug("Performing FI");

		/*
		 * We don't enable Cenote functions if the license isn't present or
		 * correct
		 */
		LicenseMessage licenseStatus = getLicenseStatus();
		// With an invalid license the features stay off and the links stay visible. false is
		// returned so callers stop retrying, and a later license change re-enters through
		// onLicenseChanged.
		if (licenseStatus.getReason() != LicenseManagerReason.ALMR_OK) {
			logger.debug("License is invalid, so Lockpoint will not be enabled");
			// Only the first failure per instance is logged at error level; later failures log at
			// debug only.
			if (!licenseErrorReported) {
				licenseErrorReported = true;

				logger.error(
						"License status: {}",
						i18nResolver.getText(licenseStatus.getMessage())
				);
				logger.error("The license check failed and Lockpoint cannot operate until a valid license is installed");
			}

			reenablePluginLinks();
			return false;
		}

		// performShutdown undoes these steps in reverse order: it re-enables the links, then shuts
		// down xrefs, then the framework.
		this.frameworkManager.startup();
		this.xrefManager.startup();

		this.hidePluginLinks();
		// Refreshing the web interface manager makes it recompute web items with the links hidden.
		this.webInterfaceManager.refresh();

		// The flag is set only after every earlier step has returned; if one throws, the flag
		// stays false and a later finalInit repeats the whole sequence.
		pluginState.setFinalInitPerformed(true);
		logger.debug("FI finished");

		return false;
	}

	/**
	 * Public so it can be called from LifecycleMonitor
	 */
	public final void disableLockpointFunctions() {
		logger.debug("Disabling Lockpoint functions");
		synchronized (disableLock) {
			if (disableInProgress) {
				logger.debug("Not performing disableLockpointFunctions because somebody else is!");
				return;
			}

			disableInProgress = true;
		}

		lock.lock();
		try {
			performShutdown();
		} finally {
			lock.unlock();
			disableInProgress = false;
		}
	}

	private void performShutdown() {
		try {
			logger.debug("Lockpoint shutting down - FI={}", pluginState.getFinalInitPerformed());
			// Teardown runs only after a completed final init. Clearing the flag first lets a
			// later finalInit redo the start-up.
			if (pluginState.getFinalInitPerformed()) {
				pluginState.setFinalInitPerformed(false);

				this.reenablePluginLinks();

				this.xrefManager.shutdown();
				this.frameworkManager.shutdown();
			}

			logger.debug("Internal shutdown complete");
		} catch (Exception e) {
			logger.error("Got error during destroy", e);
		}
	}

	/*
	 * This runs after afterPropertiesSet, so it happens after the
	 * constructor
	 */
	private void hidePluginLinks()
	{
		// These three keys must match those in reenablePluginLinks, or a hidden link would never
		// be restored.
		linksManager.hidePluginLink("confluence.sections.attachments:edit");
		linksManager.hidePluginLink("confluence.sections.attachments:remove");
		linksManager.hidePluginLink("confluence.sections.attachments:remove-version");

		logger.debug("A disabled");
		return;
	}

	private void reenablePluginLinks()
	{
		logger.debug("A reenabled");
		linksManager.reenablePluginLink("confluence.sections.attachments:edit");
		linksManager.reenablePluginLink("confluence.sections.attachments:remove");
		linksManager.reenablePluginLink("confluence.sections.attachments:remove-version");
	}

	public static int getBuildNumber() {
		return buildNumber;
	}

	private LicenseMessage getLicenseStatus() {
		// Passes checkTimeBomb=true; the marketplace implementation does not consult it.
		return licenseManager.getLicenseStatus(Locale.getDefault(), true);
	}

	public final void onLicenseChanged() {
		logger.debug("Updating Lockpoint after change to plugin or system license");

		// Forces PluginState to report ready, whatever the application state, before acting on the
		// new license.
		pluginState.overrideReady(true);
		LicenseManagerReason reason = licenseManager.systemLicenseUpdated();
		// A newly valid license runs finalInit, which starts features if they are not already
		// running. An invalid one disables features only if they were started.
		if (reason == LicenseManagerReason.ALMR_OK) {
			finalInit();
		} else {
			logger.warn("Standing down due to licensing issue");
			if (pluginState.getFinalInitPerformed()) {
				// Exceptions from disabling are caught here so that handling the license change
				// itself does not fail.
				try {
					disableLockpointFunctions();
				} catch (Exception e) {
					logger.error("Error disabling plugin", e);
				}
			}
		}
	}

}
