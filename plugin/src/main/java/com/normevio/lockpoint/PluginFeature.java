/*
 * Turns a ReplacementGroup into the PluginChanges for enabling and for disabling a plugin. Both
 * are named after the group's key string and take their replacements from the group's applicable
 * replacements. Subclasses supply the key and the links to hide.
 */
package com.normevio.lockpoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PluginFeature describes the plugin changes derived from a ReplacementGroup.
 */
public abstract class PluginFeature {
    private static final Logger log = LoggerFactory.getLogger(PluginFeature.class);
    private final ReplacementGroup descriptor;

    abstract public String getKey();

    public PluginFeature(ReplacementGroup descriptor) {
        this.descriptor = descriptor;
    }

    public PluginChanges getChangesWhenPluginEnabled() {
        return PluginChanges.builder(this.descriptor.getKeyString())
                .addLinksToHideOnEnable(getLinksToHideWhenEnabled())
                .addEnabledEntities(this.descriptor.getApplicableReplacements())
                .build();
    }

    /**
     * Mirrors the enabled form, but places the links in the on-disable list and the replacements
     * in the disabled entities.
     */
    public PluginChanges getChangesWhenPluginDisabled() {
        return PluginChanges.builder(this.descriptor.getKeyString())
                .addLinksToHideOnDisable(getLinksToHideWhenEnabled())
                .addDisabledEntities(this.descriptor.getApplicableReplacements())
                .build();
    }

    abstract public List<String> getLinksToHideWhenEnabled();

    public boolean isAlwaysEnabled() {
        return false;
    }
}
