/*
 * Applies the same inclusive minimum and maximum build-number test as the web-fragment condition,
 * but through the web-resource URL-reading condition contract.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.normevio.lockpoint.CompanionEventWrapper;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import java.util.Map;

/**
 * Return true if the server build number is within the limits indicated
 */
public class UrlReadingConditionMarketplaceBuildNumber implements UrlReadingCondition
{
    private Integer minBuildNumber;
    private Integer maxBuildNumber;
    private int buildNumber;

    public void init(Map<String, String> conditionObject)
    {
        buildNumber = StartupAndShutdown.getBuildNumber();
        minBuildNumber = CompanionEventWrapper.parseIntParam(conditionObject, "minBuildNumber");
        maxBuildNumber = CompanionEventWrapper.parseIntParam(conditionObject, "maxBuildNumber");
    }

    /**
     * Nothing is added to the resource URL, so shouldDisplay ignores the query parameters and
     * decides only from state set in init; the result depends on the server, not the request.
     */
    public void addToUrl(UrlBuilder urlBuilder)
    {
    }

    public boolean shouldDisplay(QueryParams queryParams)
    {
        // With both bounds null, every build passes.
        if (minBuildNumber != null && buildNumber < minBuildNumber)
            return false;
        if (maxBuildNumber != null && buildNumber > maxBuildNumber)
            return false;
        return true;
    }
}
