/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import java.io.InputStream;

/** Another plug-in installed in the host, from the seed data: its key and version; it has no resources. */
public class SeedPlugin implements Plugin {
    private final String key;
    private final PluginInformation information;

    public SeedPlugin(String key, String version) {
        this.key = key;
        this.information = new PluginInformation(version);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return null;
    }
}
