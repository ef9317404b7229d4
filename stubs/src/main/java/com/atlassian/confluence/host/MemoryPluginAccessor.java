/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed plug-ins by key (the plug-in the host serves and the others of the seed data), the modules
 * the host knows by complete key, and the keys of the plug-ins that are enabled, which the host enables and
 * disables.
 */
public class MemoryPluginAccessor implements PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Set<String> enabledKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, ModuleDescriptor<?>> modules = new ConcurrentHashMap<>();

    public MemoryPluginAccessor(Plugin plugin) {
        install(plugin);
    }

    /** Installs the plug-in; one already installed under its key is replaced, as by an upgrade. */
    public void install(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public void enable(String pluginKey) {
        enabledKeys.add(pluginKey);
    }

    public void disable(String pluginKey) {
        enabledKeys.remove(pluginKey);
    }

    /** Makes the module known under its complete key ("plugin.key:module-key"). */
    public void addModule(String completeKey, ModuleDescriptor<?> module) {
        modules.put(completeKey, module);
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return enabledKeys.contains(key);
    }

    @Override
    public ModuleDescriptor<?> getPluginModule(String completeKey) {
        return modules.get(completeKey);
    }
}
