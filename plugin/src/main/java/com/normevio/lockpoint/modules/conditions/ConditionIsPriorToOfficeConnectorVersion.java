/*
 * Supplies the Office Connector plugin key to the inherited version condition, passing
 * PluginVersionService up to the parent constructor.
 */
package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.util.version.PluginVersionService;

import javax.inject.Inject;

public class ConditionIsPriorToOfficeConnectorVersion extends ConditionIsPriorToPluginVersion
{
    @Override
    protected final String getPluginKey()
    {
        return "com.atlassian.confluence.extra.officeconnector";
    }

    @Inject
    public ConditionIsPriorToOfficeConnectorVersion(PluginVersionService pluginVersionService)
    {
        super(pluginVersionService);
    }
}
