/*
 * Shows a web item only when the host build number lies within optional inclusive bounds read from
 * the module parameters.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.ConfigParams;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import java.util.Map;

public class ConditionMarketplaceBuildNumber implements Condition {
    private Integer minBuildNumber;

    private Integer maxBuildNumber;

    /**
     * Read once in init, so this keeps the build number from that moment.
     */
    private int currentBuildNumber;

    public void init(Map<String, String> params) {
        currentBuildNumber = StartupAndShutdown.getBuildNumber();
        minBuildNumber = ConfigParams.getInteger(params, "minBuildNumber");
        maxBuildNumber = ConfigParams.getInteger(params, "maxBuildNumber");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // The bounds are inclusive and a null bound is not checked. With min 100 and max 200,
        // build 200 is shown and build 201 is hidden.
        if (minBuildNumber != null && currentBuildNumber < minBuildNumber) {
            return false;
        }
        if (maxBuildNumber != null && currentBuildNumber > maxBuildNumber) {
            return false;
        }
        return true;
    }
}
