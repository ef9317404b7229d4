package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.AbstractXrefHandler;
import com.normevio.lockpoint.AttachmentMacroChanges;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Handler that provides the changes needed when the <code>Attachments</code>
 * macro plugin is enabled.
 * </p>
 */
@Component
public class AttachmentMacroXrefHandler extends AbstractXrefHandler {

    @Inject
    public AttachmentMacroXrefHandler() {
        super(new AttachmentMacroChanges());
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getLinksToHideWhenEnabled()
     */
    @Override
    public List<String> getLinksToHideWhenEnabled() {
        /*
         * No links should be hidden when this plugin is enabled.
         */
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getKey()
     */
    @Override
    public String getKey() {
        // Plugin key matched exactly against enable and disable events and checked at startup.
        // While this plugin is enabled no links are hidden, so only the template changes of this
        // handler take effect.
        return "confluence.extra.attachments";
    }
}
