/*
 * Base web condition that compares an installed plugin's version with a configured version,
 * optionally inverted. Subclasses only supply the plugin key. The framework must call init before
 * shouldDisplay, because init fills in the version and the invert flag.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.VersionParser;
import com.normevio.lockpoint.util.version.PluginVersionService;

import java.util.Map;

import javax.inject.Inject;

public abstract class ConditionIsPriorToPluginVersion implements Condition {

    private VersionParser.PluginVersion version;
    private boolean invertResult;
    private PluginVersionService versionService;

    @Inject
    public ConditionIsPriorToPluginVersion(PluginVersionService versionService) {
        this.versionService = versionService;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        try {
            // Only IllegalArgumentException from parsing is turned into a PluginParseException, so
            // the module fails to load when the version text is rejected.
            version = VersionParser.parse(params.get("version"));
            invertResult = false;

            String invert = params.get("invert");

            // Only the exact, case-sensitive string "true" inverts the result. "TRUE", "yes" or a
            // missing parameter all leave it off.
            if ("true".equals(invert)) {
                invertResult = true;
            }

        }
        catch(IllegalArgumentException e) {
            throw new PluginParseException(e.toString());
        }
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {

        // The service looks up the installed version on every call, so the answer follows plugin
        // upgrades without calling init again.
        boolean result = versionService.isPriorToVersion(getPluginKey(), version);

        if (invertResult) {
            return result ? false : true;
        }
        return result;
    }

    protected abstract String getPluginKey();
}
