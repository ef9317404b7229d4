/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup.settings;

/** Tells which dark features are on. */
public interface DarkFeaturesManager {
    DarkFeatures getDarkFeatures();
}
