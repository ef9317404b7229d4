/*
 * Hides or shows a web fragment by the running server's build number. init reads that number and
 * the optional bounds from the condition parameters once, and each shouldDisplay call then
 * compares them.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.CompanionEventWrapper;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import java.util.Map;

public class ConditionMarketplaceBuildNumber implements Condition
{
    private Integer minBuildNumber;
    private Integer maxBuildNumber;
    private int buildNumber;

    public void init(Map<String, String> conditionObject)
    {
        // The build number is captured once here, so later calls reuse this value rather than
        // asking again.
        buildNumber = StartupAndShutdown.getBuildNumber();
        minBuildNumber = CompanionEventWrapper.parseIntParam(conditionObject, "minBuildNumber");
        maxBuildNumber = CompanionEventWrapper.parseIntParam(conditionObject, "maxBuildNumber");
    }

    public boolean shouldDisplay(Map<String, Object> map)
    {
        // Both bounds are inclusive and a null bound is skipped; with min 8000 and max 9000, build
        // 8500 and 9000 show, while 7999 and 9001 hide.
        if (minBuildNumber != null && buildNumber < minBuildNumber)
            return false;
        if (maxBuildNumber != null && buildNumber > maxBuildNumber)
            return false;
        return true;
    }
}
