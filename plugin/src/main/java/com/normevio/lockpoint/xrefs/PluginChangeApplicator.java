package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginChanges;
import com.normevio.lockpoint.velocity.srl.TemplatePatternNotFoundException;
import com.normevio.lockpoint.velocity.srl.TemplateReplacer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginChangeApplicator {
	private static final Logger logger = LoggerFactory.getLogger(PluginChangeApplicator.class);
	private final PluginLinksManager pluginLinksManager;

	private final TemplateReplacer templateReplacer;

	@Inject
	public PluginChangeApplicator(PluginLinksManager pluginLinksManager,
			TemplateReplacer templateReplacer) {
		this.pluginLinksManager = pluginLinksManager;
		this.templateReplacer = templateReplacer;
	}
	
	/**
	 * Link changes run before template changes. A failing entity is logged and skipped, so the
	 * rest are still processed. Applying catches only TemplatePatternNotFoundException, so any other exception stops the
	 * loop and propagates. Restoring catches every Exception.
	 */
	public void applyPluginChange(PluginChanges changes) {
		logger.debug("Applying plugin changes for {}", changes.getName());
		changes.getLinksToHideOnEnable().forEach(pluginLinksManager::hidePluginLink);
		changes.getLinksToHideOnDisable().forEach(pluginLinksManager::reenablePluginLink);

		changes.getEnabledEntities().forEach(entity -> {
			try {
				templateReplacer.applyTemplateReplacement(changes.getName(), entity);
			} catch( TemplatePatternNotFoundException e ) {
				logger.error("Error applying changes for " + changes.getName(), e);
			}
		});
		changes.getDisabledEntities().forEach( entity -> {
			try {
				templateReplacer.restoreTemplate(entity);
			} catch (Exception ex) {
				logger.error("Error removing template for " + changes.getName(), ex);
			}
		});
	}

}
