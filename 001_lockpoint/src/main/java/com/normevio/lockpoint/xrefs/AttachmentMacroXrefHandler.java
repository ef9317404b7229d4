/*
 * Registers, as a Spring component, the xref handler for the attachments macro plugin key, built
 * on an AttachmentMacroXrefDefinition.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.AttachmentMacroXrefDefinition;
import com.normevio.lockpoint.XrefHandler;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AttachmentMacroXrefHandler extends XrefHandler {
    @Inject
    public AttachmentMacroXrefHandler() {
        super(new AttachmentMacroXrefDefinition());
    }

    @Override
    public List<String> getLinksToHideWhenEnabled() {
        // An empty list means enabling this plugin adds no link style classes to the hidden set.
        return Collections.emptyList();
    }

    @Override
    public String getKey() {
        return "confluence.extra.attachments";
    }
}
