/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin;

/** Enables installed plug-ins and plug-in modules. */
public interface PluginController {
    void enablePlugins(String... keys);

    /** @param completeKey "plugin.key:module-key" */
    void enablePluginModule(String completeKey);
}
