/*
 * Web-item condition that shows its item only when the running Confluence is at or above the
 * version named in its module parameters.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.util.ConfluenceVersionTester;

import java.util.Map;

import javax.inject.Inject;

public class ConfluenceVersionCondition implements Condition {

    private final ConfluenceVersionTester versionTester;
    private boolean versionSatisfied = false;

    @Inject
    public ConfluenceVersionCondition(ConfluenceVersionTester versionTester) {
        this.versionTester = versionTester;
    }

    @Override
    public void init(Map<String, String> params) {
        String version = params.get("version");
        // Computed once at init and cached; shouldDisplay just returns it, so the context map is
        // never consulted.
        versionSatisfied =  versionTester.isGreaterOrEqualTo(version);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return versionSatisfied;
    }
}
