/*
 * A scheduled job that, once the Lockpoint plugin is ready, waits 50 seconds and then makes a
 * single pass. That pass re-enables the Confluence attachment plugin, several of its modules and
 * two Office Connector modules if any of them are disabled. Its state lives in instance fields
 * that persist across runs. These are a switch read from a system property at construction, a
 * one-shot started flag and a deadline in which zero means not yet set. Any error is logged and
 * reported as a failed run.
 */
package com.normevio.lockpoint.modules.jobs;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.normevio.lockpoint.lifecycle.PluginState;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Re-enables the attachment-related plugins and plugin modules Lockpoint relies on when they are found disabled
 * (with warning notification)
 */
@Component
public class PluginStateEnforcerJob implements JobRunner {
    private static final Logger logger = LoggerFactory.getLogger(PluginStateEnforcerJob.class);
    private PluginController pluginController;
    private PluginAccessor pluginAccessor;
    private PluginState pluginState;
    private boolean enforcementEnabled;
    /**
     * Once this is true, every later run returns at once, so enforcement happens at most once per
     * job instance.
     */
    private boolean enforcementStarted;
    private long enforcementDeadline;

    @Inject
    public PluginStateEnforcerJob(
            @ComponentImport PluginController pluginController,
            @ComponentImport PluginAccessor pluginAccessor,
            PluginState pluginState
    ) {
        this.pluginController = pluginController;
        this.pluginAccessor = pluginAccessor;
        this.pluginState = pluginState;
        // Enforcement is on only when the property is absent or exactly "false"; "true", and even
        // "FALSE", turns it off.
        this.enforcementEnabled = "false".equals(System.getProperty("com.normevio.lockpoint.disablePluginStateEnforcement", "false"));
        this.enforcementStarted = false;
        this.enforcementDeadline = 0;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // Runs before the plugin is ready leave the deadline unset, so the 50-second wait
            // counts from the first run that finds the plugin ready.
            if (!enforcementEnabled || enforcementStarted || !pluginState.isReady()) {
                // We are not running, quit
                return JobRunnerResponse.success();
            }

            // For example, when ready at 1000 ms the deadline becomes 51000 ms, and the first run
            // after 51000 ms enforces.
            if (enforcementDeadline == 0) {
                // Wait 50 seconds before doing the check
                enforcementDeadline = System.currentTimeMillis() + 50000;
            }

            if (System.currentTimeMillis() > enforcementDeadline) {
                // Time to try and actually enforce the plugin states
                enforcementStarted = true;
                enforceStates();
            }

            return JobRunnerResponse.success();
        } catch (Throwable e) {
            logger.error("PluginStateEnforcer job failed", e);
            return JobRunnerResponse.failed(e);
        }
    }

    private void enforceStates() {
        logger.debug("Running Lockpoint plugin state enforcement");
        // The whole attachments plugin is handled before its modules, since a module is checked
        // separately from the plugin that owns it.
        enforcePlugin("confluence.sections.attachments");
        enforcePluginModule("confluence.sections.attachments:edit");
        enforcePluginModule("confluence.sections.attachments:remove");
        enforcePluginModule("confluence.sections.attachments:remove-version");

        enforcePluginModule("com.atlassian.confluence.extra.officeconnector:editattachmentinworditempathauth");
        enforcePluginModule("com.atlassian.confluence.extra.officeconnector:editattachmentinworditem");
    }

    private void enforcePlugin(String pluginKey) {
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        // Plugins that are not installed are skipped silently.
        if (plugin == null) {
            return;
        }

        com.atlassian.plugin.PluginState state = plugin.getPluginState();
        // ENABLING is treated as acceptable so a plugin that is already starting up is not enabled
        // a second time.
        if (state != com.atlassian.plugin.PluginState.ENABLED && state != com.atlassian.plugin.PluginState.ENABLING) {
            pluginController.enablePlugins(pluginKey);
            logger.warn(
                    "Lockpoint found the following plugin disabled, and enabled it: {}. {}",
                    pluginKey,
                    "To suppress this enablement, set JVM startup parameter -Dcom.normevio.lockpoint.disablePluginStateEnforcement=true"
            );
        }
    }

    private void enforcePluginModule(String moduleKey) {
        ModuleDescriptor moduleDescriptor = pluginAccessor.getPluginModule(moduleKey);
        // Unknown module keys are skipped, so the two Office Connector modules are ignored when
        // that plugin is absent.
        if (moduleDescriptor == null) {
            return;
        }

        if (!moduleDescriptor.isEnabled()) {
            pluginController.enablePluginModule(moduleKey);
            logger.warn(
                    "Lockpoint found the following plugin module disabled, and enabled it: {}. {}",
                    moduleKey,
                    "To suppress this enablement, set JVM startup parameter -Dcom.normevio.lockpoint.disablePluginStateEnforcement=true"
            );
        }
    }
}
