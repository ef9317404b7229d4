package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.AbstractXrefHandler;
import com.normevio.lockpoint.ShellReplacementGroup;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Handler that provides the set of changes needed to make changes involving
 * using Lockpoint and the
 * <code>Microsoft Office Connector</code> plugin play well together.
 * </p>
 */
@Component
public class OfficeConnectorXrefHandler extends AbstractXrefHandler {

    public OfficeConnectorXrefHandler() {
        super(new ShellReplacementGroup());
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getKey()
     */
    @Override
    public String getKey() {
        return "com.atlassian.confluence.extra.officeconnector";
    }

    /* (non-Javadoc)
     * @see com.normevio.lockpoint.AbstractXrefHandler#getLinksToHideWhenEnabled()
     */
    @Override
    public List<String> getLinksToHideWhenEnabled() {
        // Both edit-in-Word links are hidden while the Office Connector is enabled. A module key
        // that does not resolve to a link class is skipped by the links manager.
        return Arrays.asList("com.atlassian.confluence.extra.officeconnector:editattachmentinworditempathauth",
                "com.atlassian.confluence.extra.officeconnector:editattachmentinworditem");
    }
}
