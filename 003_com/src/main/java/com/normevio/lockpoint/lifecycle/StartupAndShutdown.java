package com.normevio.lockpoint.lifecycle;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.normevio.lockpoint.LicenseMessage;
import com.normevio.lockpoint.VersionInfo;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.licensing.LicenseManagerReason;
import com.normevio.lockpoint.licensing.SimpleLicenseManager;
import com.normevio.lockpoint.velocity.srl.StringResourceLoaderInstaller;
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
 * Coordinates turning Lockpoint functions on and off. Final init and disable share one lock, so
 * they never run their work at the same time.
 */
@Component
public class StartupAndShutdown implements InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(StartupAndShutdown.class);
    private final PluginXrefManager xrefManager;
    private final PluginLinksManager linksManager;
    private volatile boolean started = false;
    private final SimpleLicenseManager licenseManager;
    /**
     * Keeps the license failure logged at error level only once for the life of this bean.
     */
    private Boolean licenseErrorLogged = false;
    private final ApplicationProperties applicationProperties;
    private final WebInterfaceManager webInterfaceManager;
    private final PluginAccessor pluginAccessor;
    private final StringResourceLoaderInstaller stringResourceLoaderInstaller;
    private final FrameworkManager frameworkManager;
    private final PluginState pluginState;
    /**
     * This is static so getBuildNumber works without an instance. It stays 0 until
     * afterPropertiesSet has run.
     */
    private static int buildNumber = 0;
    private volatile boolean finalInitRunning = false;
    private volatile boolean disableRunning = false;

    private final Object finalInitLock = new Object();
    private final Object disableLock = new Object();

    private final Lock lock;

    @Inject
    public StartupAndShutdown(final SimpleLicenseManager licenseManager,
                              @ComponentImport final PluginAccessor pluginAccessor,
                              @ComponentImport final ApplicationProperties applicationProperties,
                              final PluginXrefManager xrefManager,
                              final PluginLinksManager linksManager,
                              @ComponentImport final WebInterfaceManager webInterfaceManager,
                              final PluginState pluginState,
                              final StringResourceLoaderInstaller stringResourceLoaderInstaller,
                              final FrameworkManager frameworkManager) {

        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.xrefManager = xrefManager;
        this.linksManager = linksManager;
        this.webInterfaceManager = webInterfaceManager;
        this.stringResourceLoaderInstaller = stringResourceLoaderInstaller;
        this.pluginState = pluginState;
        this.frameworkManager = frameworkManager;
        lock = new ReentrantLock();
    }

    @Override
    public void afterPropertiesSet() {
        logger.debug("Cenote Lockpoint v{} starting", VersionInfo.getVersion());
        // parseInt throws NumberFormatException if the build number is not numeric, and started
        // then stays false.
        buildNumber = Integer.parseInt(applicationProperties.getBuildNumber());
        // Until this is set, finalInit only asks to be retried.
        started = true;
    }

    /**
     * Returns true if the final init has to be attempted again later.
     */
    public final boolean finalInit() {
        // A true result means retry later, which covers not started, Velocity not loaded or plugin
        // disabled. A false result means done, license invalid, or another thread is already
        // running it.
        logger.debug("Public finalInit");
        // Just do some locking here and then do the real work in a private method
        synchronized (finalInitLock) {
            // Have we even started yet as per InitializingBean?
            if(!started) {
                logger.debug("Deferring finalInit because afterPropertiesSet not executed");
                return true;
            }
            // But first, if somebody else is already in here doing this, let's not run as well
            if (finalInitRunning) {
                logger.debug("Not performing finalInit because somebody else is!");
                return false;
            }
            // Make sure Velocity is loaded first
            if (!stringResourceLoaderInstaller.isVelocityLoaded()) {
                logger.debug("Not performing finalInit because Velocity is not yet loaded");
                return true;
            }
            // Set a flag indicating that we are now running as to ensure other threads don't pile in
            finalInitRunning = true;
        }
        // Now we go and perform the operations that involve modifying things
        try {
            lock.lock();
            return doFinalInit();
        } finally {
            lock.unlock();
            // The flag is cleared only after the lock is released, so a caller arriving in between
            // gets false and does not retry.
            finalInitRunning = false;
            logger.debug("Finished finalInit");
        }
    }

    /**
     * Returns true only when the plugin is not enabled yet. Every other path returns false.
     */
    private boolean doFinalInit() {
        // Check if plugin is enabled, thus available to do any of this, and then simply defer if not
        final boolean enabled = pluginAccessor.isPluginEnabled("com.obrono.plugins.lockpoint");
        logger.debug("Attempting FI - FIP={}", pluginState.isFinalInitPerformed());
        if(!enabled) {
            logger.debug("Lockpoint was not enabled when finalInit was called, so deferring");
            return true;
        }
        // Just return if we have already performed the final init
        if(pluginState.isFinalInitPerformed()) {
            // This makes repeat calls no-ops until shutdownInternal clears the flag.
            return false;
        }
        logger.debug("Performing FI");
        // Check the license. If it's ok, start up; if not, leave the attachment links visible.
        final LicenseMessage licenseMessage = getLicenseStatus();
        if(licenseMessage.getReason() != LicenseManagerReason.ALMR_OK) {
            logger.debug("License is invalid, so Lockpoint will not be enabled");
            if (!licenseErrorLogged) {
                licenseErrorLogged = true;
                // The message key and arguments come from the license manager, and Confluence
                // resolves them to text.
                logger.error("License status: {}", ConfluenceActionSupport.getTextStatic(licenseMessage.getMessage(), licenseMessage.getArgs()));
                logger.error("The license check failed and Lockpoint cannot operate until a valid license is installed");
            }
            // Re-enable the attachment links
            reenableAttachmentLinks();
        } else {
            // Startup runs before the links are hidden, and the flag is set only after everything
            // else succeeds. If an exception is thrown, the flag stays unset and the init can be
            // attempted again.
            frameworkManager.startup();
            xrefManager.startup();
            // Disable Attachment links
            hideAttachmentLinks();
            // Now cause Confluence to refresh its list of web items
            webInterfaceManager.refresh();
            // Mark the final init as performed
            pluginState.setFinalInitPerformed(true);
            logger.debug("FI finished");
        }
        return false;
    }

    /**
     * Another call made while one is running returns right away, without waiting for it to finish.
     */
    public final void disableLockpointFunctions() {
        logger.debug("Disabling Lockpoint functions");
        // Just do some locking here and then do the real work in a private method
        synchronized (disableLock) {
            // But first, if somebody else is already in here doing this, let's not run as well
            if (disableRunning) {
                logger.debug("Not performing disableLockpointFunctions because somebody else is!");
                return;
            }
            // Set a flag indicating that we are now running as to ensure other threads don't pile in
            disableRunning = true;
        }
        // Now we go and perform the operations that involve modifying things
        lock.lock();
        try {
            shutdownInternal();
        } finally {
            lock.unlock();
            disableRunning = false;
        }
    }

    /**
     * Exceptions are logged and not rethrown, so callers never see shutdown failures.
     */
    private void shutdownInternal() {
        try {
            // The flag is cleared before the shutdown calls. A failure part way through therefore
            // leaves it false, and a later disable skips the remaining steps.
            logger.debug("Lockpoint shutting down - FI={}", pluginState.isFinalInitPerformed());
            // Only shut down if we actually turned on to begin with (and don't do further work if we're already off)
            if (pluginState.isFinalInitPerformed()) {
                // Mark the final init as no longer performed
                pluginState.setFinalInitPerformed(false);
                // Re-enable the attachment links
                reenableAttachmentLinks();
                // Disable the xref manager
                xrefManager.shutdown();
                // Disable the framework
                frameworkManager.shutdown();
            }
            logger.debug("Internal shutdown complete");
        } catch (Exception e) {
            logger.error("Got error during destroy", e);
        }
    }

    private void hideAttachmentLinks() {
        // These are Confluence's attachment edit, remove and remove-version web items.
        // reenableAttachmentLinks must list the same three keys.
        linksManager.hidePluginLink("confluence.sections.attachments:edit");
        linksManager.hidePluginLink("confluence.sections.attachments:remove");
        linksManager.hidePluginLink("confluence.sections.attachments:remove-version");
        logger.debug("A disabled");
    }

    private void reenableAttachmentLinks() {
        logger.debug("A reenabled");
        linksManager.reenablePluginLink("confluence.sections.attachments:edit");
        linksManager.reenablePluginLink("confluence.sections.attachments:remove");
        linksManager.reenablePluginLink("confluence.sections.attachments:remove-version");
    }

    public static int getBuildNumber() {
        return buildNumber;
    }

    private LicenseMessage getLicenseStatus() {
        // The locale does not affect the reason returned.
        return licenseManager.getLicenseStatus(Locale.getDefault(), true);
    }

    /**
     * Handle updates to the plugin and system license
     */
    public final void onLicenseChanged() {
        // A valid license runs finalInit, which still defers or skips as usual. An invalid license
        // stands down only if the final init had actually been performed.
        logger.debug("Updating Lockpoint after change to plugin or system license");
        // Record that the license has changed
        pluginState.setLicenseChanged(true);

        // The license is rechecked here because the event carries no status of its own.
        final LicenseManagerReason lmReason = licenseManager.systemLicenseUpdated();

        if (lmReason == LicenseManagerReason.ALMR_OK) {
            // The license is now valid, so perform the final init
            finalInit();
        } else {
            // The system license has been changed to something invalid, so stand down.
            logger.warn("Standing down due to licensing issue");
            if(pluginState.isFinalInitPerformed()) {
                try {
                    // Any exception is caught so that a license change notification never fails
                    // because of a shutdown error.
                    disableLockpointFunctions();
                } catch (Exception e) {
                    logger.error("Error disabling plugin", e);
                }
            }
        }

    }
}
