/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed plug-ins by key (the plug-in the host serves and the others of the seed data) and the
 * modules the host knows by complete key; the host, and plug-ins through
 * PluginController, enable and disable them.
 */
public class MemoryPluginAccessor implements PluginAccessor, PluginController {
    private final Map<String, ClassPathPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, WebItemModuleDescriptor> modules = new ConcurrentHashMap<>();

    /** Installs the plug-in; one already installed under its key is replaced, as by an upgrade, keeping its state. */
    public void install(ClassPathPlugin plugin) {
        ClassPathPlugin replaced = plugins.put(plugin.getKey(), plugin);
        if (replaced != null) {
            plugin.setPluginState(replaced.getPluginState());
        }
    }

    public void enable(String pluginKey) {
        setState(pluginKey, PluginState.ENABLED);
    }

    public void disable(String pluginKey) {
        setState(pluginKey, PluginState.DISABLED);
    }

    private void setState(String pluginKey, PluginState state) {
        ClassPathPlugin plugin = plugins.get(pluginKey);
        if (plugin != null) {
            plugin.setPluginState(state);
        }
    }

    /** Makes the module known under its complete key ("plugin.key:module-key"). */
    public void addModule(String completeKey, WebItemModuleDescriptor module) {
        modules.put(completeKey, module);
    }

    public void disablePluginModule(String completeKey) {
        modules.get(completeKey).setEnabled(false);
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        Plugin plugin = plugins.get(key);
        return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
    }

    @Override
    public ModuleDescriptor<?> getPluginModule(String completeKey) {
        return modules.get(completeKey);
    }

    @Override
    public void enablePlugins(String... keys) {
        for (String key : keys) {
            enable(key);
        }
    }

    @Override
    public void enablePluginModule(String completeKey) {
        modules.get(completeKey).setEnabled(true);
    }
}
