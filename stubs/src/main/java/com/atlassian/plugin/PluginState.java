/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin;

/** Where an installed plug-in stands. */
public enum PluginState {
    ENABLING,
    ENABLED,
    DISABLED
}
