/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin;

/** Finds installed plug-ins and their modules, and tells which plug-ins are enabled. */
public interface PluginAccessor {
    /** Null when no plug-in has the key. */
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);

    /** Null when no module has the complete key ("plugin.key:module-key"). */
    ModuleDescriptor<?> getPluginModule(String completeKey);
}
