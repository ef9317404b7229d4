/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import java.io.InputStream;

/** An installed plug-in: its key, version and state, its resources read from a class loader. */
public class ClassPathPlugin implements Plugin {
    private final String key;
    private final PluginInformation information;
    private final ClassLoader classLoader;
    private volatile PluginState state = PluginState.DISABLED;

    public ClassPathPlugin(String key, String version, ClassLoader classLoader) {
        this.key = key;
        this.information = new PluginInformation(version);
        this.classLoader = classLoader;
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
    public PluginState getPluginState() {
        return state;
    }

    public void setPluginState(PluginState state) {
        this.state = state;
    }

    /** A leading slash is allowed: names are read from the class path root either way. */
    @Override
    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }
}
