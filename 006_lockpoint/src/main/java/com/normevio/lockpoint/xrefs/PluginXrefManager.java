package com.normevio.lockpoint.xrefs;

import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.AbstractXrefHandler;
import com.normevio.lockpoint.RuntimeRegistry;
import com.normevio.lockpoint.StringDecryptor;
import com.normevio.lockpoint.lifecycle.PluginState;

import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Listens for plugin state updates and notifies the template replacer to add,
 * remove, or replace rules
 * to avoid conflicts when other plugins that do not play nice with Lockpoint
 * are enabled.
 * </p>
 * <p>
 * On startup, changes from each individual {@link AbstractXrefHandler}
 * (if enabled) are applied.
 * </p>
 * <p>
 * If a particular plugin is enabled or disabled, the changes of the matching
 * handler are applied to the ruleset.
 * </p>
 *
 */
@Component
public class PluginXrefManager {

    private static final Logger log = LoggerFactory.getLogger(PluginXrefManager.class);

    private final PluginAccessor pluginAccessor;

    private final AbstractXrefHandler[] handlers;

    /**
     * Guards startup and shutdown so each runs once per cycle. Event methods also ignore events
     * while it is false.
     */
    private transient Boolean started = Boolean.FALSE;

    private final PluginState pluginState;

    private final PluginChangeApplicator changeApplicator;

    /**
     * <p>
     * Initializes a new instance.
     * </p>
     */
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
	// This order is the order in which changes are applied at startup and shutdown, base handler
	// first.
	this.handlers = new AbstractXrefHandler[] {
		confluenceBaseHandler, officeConnectorHandler, gliffyHandler,
		attachmentMacroHandler };

	// Patch the third character of the shared key.
	char[] keyChars = StringDecryptor.key.toCharArray();
	keyChars[2] = '8';
	StringDecryptor.key = new String(keyChars);
    }

    /**
     * <p>
     * Applies handler-specific changes to the global rules based on which plugins
     * are enabled in the Confluence instance when the plugin is enabled.
     * </p>
     */
    public synchronized void startup() {
	log.debug("Attempted startup");
	// Repeated calls do nothing until shutdown resets the flag.
	if (started) {
	    return;
	}

	log.debug("Now starting up");
	// Apply changes only for handlers that are always enabled or whose
	// plugin is currently enabled.
	Arrays.stream(handlers).filter(
		h -> h.isAlwaysEnabled()
			|| (h.getKey() != null && pluginAccessor
				.isPluginEnabled(h.getKey())))
		.map(AbstractXrefHandler::getChangesWhenPluginEnabled)
		.forEach(changeApplicator::applyPluginChange);

	// Refreshed once after all handler changes. started is set only after this, so events stay
	// ignored until the refresh is done.
	refreshRuntime();
	started = true;
    }

    /**
     * Returns false until both final initialisation and startup are done, even if the plugin is
     * enabled.
     */
    public boolean isPluginEnabled(String pluginKey) {
	if (!isReady()) {
	    return false;
	}
	return pluginAccessor.isPluginEnabled(pluginKey);
    }

    /**
     * Events received before isReady is true are dropped, not replayed later.
     */
    public synchronized void receivedPluginEnabledEvent(String pluginKey) {
	if (!isReady()) {
	    return;
	}
	// A null key never matches, so the always-enabled base handler is not affected by events.
	Arrays.stream(handlers)
		.filter(h -> pluginKey.equals(h.getKey()))
		.map(AbstractXrefHandler::getChangesWhenPluginEnabled)
		.forEach(changeApplicator::applyPluginChange);
    }

    public synchronized void receivedPluginDisabledEvent(String pluginKey) {
	if (!isReady()) {
	    return;
	}

	Arrays.stream(handlers)
		.filter(h -> pluginKey.equals(h.getKey()))
		.map(AbstractXrefHandler::getChangesWhenPluginDisabled)
		.forEach(changeApplicator::applyPluginChange);
    }

    /**
     * <p>
     * Undoes the changes of all handlers by applying their "plugin disabled"
     * changes.
     * </p>
     */
    public synchronized void shutdown() {
	log.debug("Attempted shutdown ({})", started);
	if (!started) {
	    return;
	}

	log.debug("Shutting down");
	// Applies the disabled changes of every handler, including the base handler, whether or not
	// its plugin was enabled.
	Arrays.stream(handlers)
		.map(AbstractXrefHandler::getChangesWhenPluginDisabled)
		.forEach(changeApplicator::applyPluginChange);

	refreshRuntime();

	started = false;
    }

    /**
     * <p>
     * Refreshes the "local" runtime state.
     * </p>
     */
    private static void refreshRuntime() {
	RuntimeRegistry.refresh("local");
    }

    private synchronized boolean isReady() {
	if (pluginState.getFinalInitPerformed() && started) {
	    return true;
	}
	return false;
    }
}
