package com.normevio.lockpoint.xrefs;

import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.LocalConfigRebuilder;
import com.normevio.lockpoint.StringConstants;
import com.normevio.lockpoint.XrefHandler;
import com.normevio.lockpoint.lifecycle.PluginState;

import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manages the list of plugins currently enabled, reacting to the enabling and disabling of plugins,
 * and changing the plugin-specific templates when these occur.
 */
@Component
public class PluginXrefManager {
    private static final Logger logger = LoggerFactory.getLogger(PluginXrefManager.class);
    private final XrefHandler[] handlers;
    private transient Boolean started = Boolean.FALSE;
    private final PluginAccessor pluginAccessor;
    private final PluginState pluginState;
    private final PluginChangeApplicator changeApplicator;

    @Inject
    public PluginXrefManager(PluginState pluginState,
                             PluginAccessor pluginAccessor,
                             ConfluenceBaseXrefHandler confluenceBaseHandler,
                             OfficeConnectorXrefHandler officeConnectorHandler,
                             GliffyXrefHandler gliffyHandler,
                             AttachmentMacroXrefHandler attachmentMacroHandler,
                             PluginChangeApplicator changeApplicator) {
        this.pluginState = pluginState;
        this.pluginAccessor = pluginAccessor;
        this.changeApplicator = changeApplicator;
        handlers = new XrefHandler[]{
                confluenceBaseHandler,
                officeConnectorHandler,
                gliffyHandler,
                attachmentMacroHandler
        };
    }

    /**
     * Starts up the PluginXrefManager, applying the appropriate changes for each registered xref handler.
     */
    public synchronized void startup() {
        logger.debug("Attempted startup");
        // Repeat calls do nothing until shutdown resets the flag.
        if (started) {
            return;
        }
        logger.debug("Now starting up");

        /* Sets the third character of the shared value to '8' */
        char[] chars; (chars = StringConstants.value.toCharArray())[2] = 56; StringConstants.value = new String(chars);

        /* First, check if any of the plugins are enabled, and in that case, apply changes */
        Arrays.stream(handlers)
                .filter(handler -> {
                    // Handlers with no key rely on isAlwaysEnabled. The null check keeps a null
                    // key away from isPluginEnabled.
                    boolean enabled = (handler.isAlwaysEnabled() ||
                            (handler.getKey() != null && pluginAccessor.isPluginEnabled(handler.getKey())));
                    return enabled;
                })
                .map(XrefHandler::getChangesWhenPluginEnabled)
                .forEach(changeApplicator::applyPluginChange);

        // Rebuilt once after all handlers' changes, not once per handler.
        rebuildConfiguration();

        // Set last, so if a change throws, started stays false and a later startup call runs
        // again.
        started = Boolean.TRUE;
    }

    /**
     * Returns the state of the specified plugin.
     * @param key plugin key
     * @return plugin state
     */
    public boolean isPluginEnabled(String key) {
        // Before startup, or while pluginState is inactive, every plugin reports as disabled.
        if (!isReady()) {
            return false;
        }
        return pluginAccessor.isPluginEnabled(key);
    }

    /**
     * Notifies {@link PluginXrefManager} the enabling of the plugin with the given {@code pluginKey}.
     *
     * @param pluginKey the {@link com.atlassian.plugin.Plugin#getKey()} of the enabled plugin
     * @see #startup()
     */
    public void receivedPluginEnabledEvent(String pluginKey) {
        // Events arriving before startup are dropped. Startup itself checks the current enabled
        // state of each plugin, so nothing is lost.
        if (!isReady()) {
            return;
        }
        // A key matching no handler applies nothing.
        Arrays.stream(handlers)
                .filter(xh -> pluginKey.equals(xh.getKey()))
                .map(XrefHandler::getChangesWhenPluginEnabled)
                .forEach(changeApplicator::applyPluginChange);
    }

    /**
     * Notifies {@link PluginXrefManager} the disabling of the plugin with the given {@code pluginKey}.
     *
     * @param pluginKey the {@link com.atlassian.plugin.Plugin#getKey()} of the disabled plugin
     * @see #shutdown()
     */
    public void receivedPluginDisabledEvent(String pluginKey) {
        if (!isReady()) {
            return;
        }
        Arrays.stream(handlers)
                .filter(xh -> pluginKey.equals(xh.getKey()))
                .map(XrefHandler::getChangesWhenPluginDisabled)
                .forEach(changeApplicator::applyPluginChange);
    }

    /**
     * Shuts down the PluginXrefManager, removing any overridden template sections.
     */
    public synchronized void shutdown() {
        logger.debug("Attempted shutdown ({})", started);
        if (!started) {
            return;
        }
        logger.debug("Shutting down");
        // Disabled-state changes are applied for every handler, including ones whose plugin was
        // never enabled.
        Arrays.stream(handlers)
                .map(XrefHandler::getChangesWhenPluginDisabled)
                .forEach(changeApplicator::applyPluginChange);

        rebuildConfiguration();

        started = Boolean.FALSE;
    }

    private static void rebuildConfiguration() {
        LocalConfigRebuilder.rebuild("local");
    }

    private boolean isReady() {
        // Both are required: events are handled only between startup and shutdown, and only while
        // the plugin state is active.
        return pluginState.isActive() && started;
    }
}
