/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.pocketknife.api.lifecycle.modules;

import com.atlassian.plugin.Plugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Which plug-in to load extra modules for, and the paths of the module XML files in it. */
public class LoaderConfiguration {
    private final Plugin plugin;
    private final List<String> pathsToAuxAtlassianPluginXMLs = new ArrayList<>();

    public LoaderConfiguration(Plugin plugin) {
        this.plugin = plugin;
    }

    public void addPathsToAuxAtlassianPluginXMLs(String... paths) {
        Collections.addAll(pathsToAuxAtlassianPluginXMLs, paths);
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<String> getPathsToAuxAtlassianPluginXMLs() {
        return Collections.unmodifiableList(pathsToAuxAtlassianPluginXMLs);
    }
}
