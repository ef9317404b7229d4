/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup.settings;

import java.util.Set;

/** The dark features that were on when it was taken. */
public class DarkFeatures {
    private final Set<String> enabled;

    public DarkFeatures(Set<String> enabled) {
        this.enabled = Set.copyOf(enabled);
    }

    public boolean isFeatureEnabled(String featureKey) {
        return enabled.contains(featureKey);
    }
}
