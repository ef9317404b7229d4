/*
 * Registers the xref handler for the Gliffy Confluence plugin, built on a GliffyXrefDefinition,
 * naming one web link to hide while that plugin is enabled.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.GliffyXrefDefinition;
import com.normevio.lockpoint.XrefHandler;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GliffyXrefHandler extends XrefHandler {
    public GliffyXrefHandler() {
        super(new GliffyXrefDefinition());
    }

    @Override
    public String getKey() {
        return "com.gliffy.integration.confluence";
    }

    @Override
    public List<String> getLinksToHideWhenEnabled() {
        // The entry is a full module key, the plugin key then a colon and the item key, because
        // PluginLinksManager looks modules up by that form.
        return Collections.singletonList("com.gliffy.integration.confluence:gliffy-attachment-edit-link-html5");
    }
}
