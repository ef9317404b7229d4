/*
 * Coordinates the PluginFeature handlers. At startup it applies the enable changes of each feature
 * that is always enabled or whose plugin is currently enabled, then clears the local Velocity
 * cache. Later enable and disable events apply the changes of the feature whose key matches.
 * Shutdown applies every handler's disable changes and clears the cache again. The started flag
 * keeps startup and shutdown from running twice, and events are ignored until started is true and
 * PluginState reports that its final init was performed.
 */
package com.normevio.lockpoint.xrefs;

import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.PluginFeature;
import com.normevio.lockpoint.StringDecryptor;
import com.normevio.lockpoint.VelocityCacheHelper;
import com.normevio.lockpoint.lifecycle.PluginState;

import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginXrefManager {

	private static final Logger logger = LoggerFactory.getLogger(PluginXrefManager.class);

	private final PluginFeature[] handlers;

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
		this.pluginAccessor =  pluginAccessor;
		this.changeApplicator = changeApplicator;
		// The array order is the order in which startup and shutdown apply changes, so the base
		// handler's changes always come first.
		this.handlers = new PluginFeature[] {confluenceBaseHandler, officeConnectorHandler,
				gliffyHandler, attachmentMacroHandler
		};
	}

	public synchronized void startup() {
		logger.debug("Attempted startup");
		if(started) return;		// don't double start
		logger.debug("Now starting up");
		// Overwrites the third character of the shared StringDecryptor.secret with '8'. The guard
		// above limits this to once per start, and shutdown does not undo it.
		char[] secretChars = StringDecryptor.secret.toCharArray();
		secretChars[2] = '8';
		StringDecryptor.secret = new String(secretChars);

		// A handler passes the filter if it is always enabled, or if its key is non-null and the
		// accessor reports that plugin as enabled. The null check keeps the base handler's null
		// key out of the accessor call.
		Arrays.stream(handlers).filter(feature -> feature.isAlwaysEnabled() ||
				(feature.getKey() != null && pluginAccessor.isPluginEnabled(feature.getKey())))
				.map(PluginFeature::getChangesWhenPluginEnabled)
				.forEach(changeApplicator::applyPluginChange);

		clearVelocityCache();
		started = Boolean.TRUE;
	}

	public boolean isPluginEnabled( String key) {
		if(!isReady()) return false;
		return pluginAccessor.isPluginEnabled(key);
	}

	public synchronized void receivedPluginEnabledEvent(String enabledKey) {
		if(!isReady()) return;

		// enabledKey must be non-null because equals is called on it. A handler with a null key
		// never matches, so events leave the base handler alone.
		Arrays.stream(handlers).filter( x -> enabledKey.equals(x.getKey()))
			.map(PluginFeature::getChangesWhenPluginEnabled)
			.forEach(changeApplicator::applyPluginChange);
	}

	public void receivedPluginDisabledEvent(String disabledKey) {
		if(!isReady()) return;
		
		Arrays.stream(handlers).filter( x -> disabledKey.equals(x.getKey()))
				.map(PluginFeature::getChangesWhenPluginDisabled)
				.forEach(changeApplicator::applyPluginChange);
	}

	public synchronized void shutdown() {
		logger.debug("Attempted shutdown ({})", started);
		if(!started) return;
		logger.debug("Shutting down");
		// Disable changes are applied for every handler here, including those whose plugin was
		// never enabled.
		Arrays.stream(handlers).map(PluginFeature::getChangesWhenPluginDisabled)
				.forEach(changeApplicator::applyPluginChange);

		clearVelocityCache();
		started = Boolean.FALSE;
	}

	private static void clearVelocityCache() {
		VelocityCacheHelper.clearCache("local");
	}

	private boolean isReady() {
		if(pluginState.getFinalInitPerformed() && started) return true;
		return false;
	}
}
