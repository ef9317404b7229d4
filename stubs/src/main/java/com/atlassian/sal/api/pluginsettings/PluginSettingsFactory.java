/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api.pluginsettings;

/** Hands out plug-in settings. */
public interface PluginSettingsFactory {
    /** The settings of the whole application. */
    PluginSettings createGlobalSettings();
}
