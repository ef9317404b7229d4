package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.AbstractXrefHandler;
import com.normevio.lockpoint.UiReplacementGroup;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Handler that provides the set of changes needed to make changes involving
 * using Lockpoint and the
 * <code>Gliffy Diagrams</code> plugin play well together.
 * </p>
 */
@Component
public class GliffyXrefHandler extends AbstractXrefHandler {

    public GliffyXrefHandler() {
        super(new UiReplacementGroup());
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getKey()
     */
    @Override
    public String getKey() {
        return "com.gliffy.integration.confluence";
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getLinksToHideWhenEnabled()
     */
    @Override
    public List<String> getLinksToHideWhenEnabled() {
        // Module key of the Gliffy edit link, hidden while Gliffy is enabled. The links manager
        // resolves it to a link class and skips it if no class is found.
        return Collections.singletonList("com.gliffy.integration.confluence:gliffy-attachment-edit-link-html5");
    }
}
