/*
 * Hides or shows a web item depending on whether the Office Connector plugin is older than the
 * version given in the module's configuration.
 */
package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.util.version.PluginVersionService;

import javax.inject.Inject;

public class ConditionIsPriorToOfficeConnectorVersion extends ConditionIsPriorToPluginVersion {
    @Inject
    public ConditionIsPriorToOfficeConnectorVersion(PluginVersionService versionService) {
        super(versionService);
    }

    @Override
    protected final String getPluginKey() {
        // This key is the plugin whose installed version the parent compares against the
        // configured "version" parameter.
        return "com.atlassian.confluence.extra.officeconnector";
    }
}
