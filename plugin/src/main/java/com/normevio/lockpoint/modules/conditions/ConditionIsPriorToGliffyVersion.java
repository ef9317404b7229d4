/*
 * Supplies the Gliffy integration's plugin key to the inherited version condition and hands
 * PluginVersionService to the parent constructor.
 */
package com.normevio.lockpoint.modules.conditions;

import com.normevio.lockpoint.util.version.PluginVersionService;

import javax.inject.Inject;

public class ConditionIsPriorToGliffyVersion extends ConditionIsPriorToPluginVersion
{
    @Override
    protected final String getPluginKey()
    {
        return "com.gliffy.integration.confluence";
    }

    @Inject
    public ConditionIsPriorToGliffyVersion(PluginVersionService pluginVersionService)
    {
        super(pluginVersionService);
    }
}
