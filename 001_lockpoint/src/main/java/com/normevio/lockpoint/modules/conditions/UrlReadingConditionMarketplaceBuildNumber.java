/*
 * URL-reading variant of the build-number condition for web resources. It gives the same
 * inclusive, optional-bound result.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.normevio.lockpoint.ConfigParams;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;

import java.util.Map;

public class UrlReadingConditionMarketplaceBuildNumber implements UrlReadingCondition {
    private Integer minBuildNumber;

    private Integer maxBuildNumber;

    /**
     * Captured in init, like the bounds.
     */
    private int currentBuildNumber;

    public void init(Map<String, String> params) {
        currentBuildNumber = StartupAndShutdown.getBuildNumber();
        minBuildNumber = ConfigParams.getInteger(params, "minBuildNumber");
        maxBuildNumber = ConfigParams.getInteger(params, "maxBuildNumber");
    }

    /**
     * Adds nothing to the URL. The decision rests only on state captured in init, never on the
     * query parameters.
     */
    @Override
    public void addToUrl(UrlBuilder urlBuilder) {

    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // Example: with only maxBuildNumber 50 set, build 50 is shown and build 51 is hidden.
        if (minBuildNumber != null && currentBuildNumber < minBuildNumber) {
            return false;
        }
        if (maxBuildNumber != null && currentBuildNumber > maxBuildNumber) {
            return false;
        }
        return true;
    }

}
