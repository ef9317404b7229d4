/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import java.io.InputStream;

/** The plug-in the host installs from its descriptor: its key and version, its resources read from a class loader. */
public class ClassPathPlugin implements Plugin {
    private final String key;
    private final PluginInformation information;
    private final ClassLoader classLoader;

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

    /** A leading slash is allowed: names are read from the class path root either way. */
    @Override
    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }
}
