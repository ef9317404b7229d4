/*
 * Registers the xref handler for the Office Connector plugin, built on an
 * OfficeConnectorXrefDefinition; while that plugin is enabled, the two web links it lists are to
 * be hidden.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.OfficeConnectorXrefDefinition;
import com.normevio.lockpoint.XrefHandler;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OfficeConnectorXrefHandler extends XrefHandler {
    public OfficeConnectorXrefHandler() {
        super(new OfficeConnectorXrefDefinition());
    }

    @Override
    public String getKey() {
        return "com.atlassian.confluence.extra.officeconnector";
    }

    @Override
    public List<String> getLinksToHideWhenEnabled() {
        // Both entries are full module keys, the plugin key followed by the item key, which is the
        // form PluginLinksManager needs to find each module and its style class.
        return Arrays.asList(
                "com.atlassian.confluence.extra.officeconnector:editattachmentinworditempathauth",
                "com.atlassian.confluence.extra.officeconnector:editattachmentinworditem");
    }
}
