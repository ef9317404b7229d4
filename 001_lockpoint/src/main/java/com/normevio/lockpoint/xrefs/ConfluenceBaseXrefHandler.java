/*
 * Registers the xref handler for base Confluence, built on a ConfluenceBaseXrefDefinition; it has
 * no plugin key and reports itself always enabled, so its changes apply on each startup.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.ConfluenceBaseXrefDefinition;
import com.normevio.lockpoint.XrefHandler;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceBaseXrefHandler extends XrefHandler {
    @Inject
    public ConfluenceBaseXrefHandler() {
        super(new ConfluenceBaseXrefDefinition());
    }

    @Override
    public List<String> getLinksToHideWhenEnabled() {
        return Collections.emptyList();
    }

    @Override
    public String getKey() {
        // A null key never equals an event's plugin key, so enable and disable events never select
        // this handler.
        return null;
    }

    @Override
    public boolean isAlwaysEnabled() {
        return true;
    }
}
