/*
 * Reads an installed plugin's version through PluginAccessor and compares it with a required
 * version. getPluginVersionString returns null when the plugin or its information is missing.
 * getParsedPluginVersion parses that string with Versions.parse and turns any failure into null.
 * isPriorToVersion treats a null result as not prior.
 */
package com.normevio.lockpoint.util.version;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.Versions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginVersionService {

    private static final Logger logger = LoggerFactory.getLogger(PluginVersionService.class);
    private PluginAccessor pluginAccessor;

    @Inject
    public PluginVersionService(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public String getPluginVersionString(String pluginKey) {
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        if (plugin == null) {return null;}

        PluginInformation pluginInformation = plugin.getPluginInformation();
        if (pluginInformation == null) { return null;}

        return pluginInformation.getVersion();
    }

    private Versions.Version getParsedPluginVersion(String pluginKey) {
        String pluginVersionString = getPluginVersionString(pluginKey);
        if (pluginVersionString == null) {return null;}

        // Catching Throwable means any parse failure, errors included, is logged and turned into
        // null instead of reaching callers.
        try {
            return Versions.parse(pluginVersionString);
        } catch (Throwable t) {
            logger.warn("Could not parse plugin version string for {}: {}", pluginKey, pluginVersionString);
            return null;
        }
    }

    public boolean isPriorToVersion(String pluginKey, Versions.Version requiredVersion) {
        Versions.Version pluginVersion = this.getParsedPluginVersion(pluginKey);
        // A missing or unparseable version answers false, so callers treat such a plugin as not
        // older than the requirement.
        if (pluginVersion == null) { return false; }
        return pluginVersion.isBefore(requiredVersion);
    }

}
