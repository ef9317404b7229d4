package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginChangeSet;
import com.normevio.lockpoint.velocity.srl.TTPNFE;
import com.normevio.lockpoint.velocity.srl.TemplateReplacer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Applies changes in a {@link PluginChangeSet} instance.
 * </p>
 */
@Component
public class PluginChangeApplicator {

    private static final Logger log = LoggerFactory.getLogger(PluginChangeApplicator.class);

    private final PluginLinksManager linksManager;

    private final TemplateReplacer templateReplacer;

    /**
     * <p>
     * Constructs the applicator so it can process {@link PluginChangeSet} objects.
     * </p>
     *
     * @param linksManager     Singleton instance of the plugin links manager
     * @param templateReplacer Singleton instance of the template replacer
     */
    @Inject
    public PluginChangeApplicator(PluginLinksManager linksManager, TemplateReplacer templateReplacer) {
        this.linksManager = linksManager;
        this.templateReplacer = templateReplacer;
    }

    /**
     * <p>
     * Applies a set of changes: hides and re-enables plugin links, applies
     * template replacements and restores templates. Failures of single template
     * operations are logged and do not stop the remaining ones.
     * </p>
     *
     * @param changeSet Change set to apply
     */
    public void applyPluginChange(final PluginChangeSet changeSet) {
        log.debug("Applying plugin changes for {}", changeSet.getKey());

        // Links are hidden before any are re-enabled, so a key present in both lists ends up
        // visible.
        changeSet.getLinksToHide().forEach(linksManager::hidePluginLink);
        changeSet.getLinksToReenable().forEach(linksManager::reenablePluginLink);

        // Only TTPNFE is caught here. Any other exception from a replacement stops the remaining
        // replacements and all restores.
        changeSet.getReplacementsToApply().forEach(rule -> {
            try {
                templateReplacer.applyTemplateReplacement(changeSet.getKey(), rule);
            } catch (TTPNFE ttpnfe) {
                log.error("Error applying changes for " + changeSet.getKey(), ttpnfe);
            }
        });

        // Every Exception is caught here, so one failing restore does not stop the others.
        changeSet.getReplacementsToRestore().forEach(rule -> {
            try {
                templateReplacer.restoreTemplate(rule);
            } catch (Exception e) {
                log.error("Error removing template for " + changeSet.getKey(), e);
            }
        });
    }
}
