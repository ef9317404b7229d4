package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.AbstractXrefHandler;
import com.normevio.lockpoint.CoreReplacementGroup;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Handler that provides the "always enabled" set of cross-references for
 * Confluence itself.
 * </p>
 */
@Component
public class ConfluenceBaseXrefHandler extends AbstractXrefHandler {

    @Inject
    public ConfluenceBaseXrefHandler() {
        super(new CoreReplacementGroup());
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
        // No plugin key. The event methods compare with pluginKey.equals(getKey()), which is false
        // for null. This handler is therefore never matched by events, and its changes are applied
        // at startup and undone at shutdown.
        return null;
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#isAlwaysEnabled()
     */
    @Override
    public boolean isAlwaysEnabled() {
        // Makes startup apply these changes without checking whether any plugin is enabled.
        return true;
    }
}
