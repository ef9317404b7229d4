/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

/** The host's one set of global settings, held in memory and changed through it. */
public class MemorySettingsManager implements SettingsManager {
    private final Settings settings = new Settings();

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }
}
