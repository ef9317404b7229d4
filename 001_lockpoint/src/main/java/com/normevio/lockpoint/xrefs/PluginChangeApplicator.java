/*
 * Carries out one PluginChanges set in a fixed order. Link style classes are hidden and then
 * re-enabled through PluginLinksManager, and after that templates are replaced and restored
 * through TemplateReplacer. PluginXrefManager sends each handler's changes here on startup, on
 * shutdown and on plugin enable or disable events.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginChanges;
import com.normevio.lockpoint.velocity.srl.TTPNFE;
import com.normevio.lockpoint.velocity.srl.TemplateReplacer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Applies a {@link PluginChanges} set of modifications.
 */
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
     * Applies the modifications in specified {@link PluginChanges}.
     *
     * @param changes describes the changes to apply
     */
    public void applyPluginChange(PluginChanges changes) {
        logger.debug("Applying plugin changes for {}", changes.getPluginKey());

        // Hides run before re-enables, so a web item listed in both ends up not hidden.
        changes.getLinksToHide().forEach(pluginLinksManager::hidePluginLink);
        changes.getLinksToReenable().forEach(pluginLinksManager::reenablePluginLink);
        // Each replacement is tried on its own. A TTPNFE is logged and the rest still run, but any
        // other exception ends the loop and reaches the caller.
        changes.getTemplateReplacements().forEach(tc -> {
            try {
                templateReplacer.applyTemplateReplacement(changes.getPluginKey(), tc);
            } catch (TTPNFE e) {
                logger.error("Error applying changes for " + changes.getPluginKey(), e);
            }
        });
        // Every Exception is caught here, so one failed restore is logged and the remaining
        // templates are still restored.
        changes.getTemplatesToRestore().forEach(tc -> {
            try {
                templateReplacer.restoreTemplate(tc);
            } catch (Exception e) {
                logger.error("Error removing template for " + changes.getPluginKey(), e);
            }
        });
    }
}
