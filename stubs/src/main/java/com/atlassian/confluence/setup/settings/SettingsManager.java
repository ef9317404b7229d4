/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup.settings;

/** Gives the host's global settings. */
public interface SettingsManager {
    Settings getGlobalSettings();
}
