/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.setup.settings.DarkFeatures;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Dark features kept in memory; the host turns them on and off, none is on at first. */
public class MemoryDarkFeaturesManager implements DarkFeaturesManager {
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    public void enable(String featureKey) {
        enabled.add(featureKey);
    }

    public void disable(String featureKey) {
        enabled.remove(featureKey);
    }

    /** A snapshot: later changes are seen by the next call. */
    @Override
    public DarkFeatures getDarkFeatures() {
        return new DarkFeatures(enabled);
    }
}
