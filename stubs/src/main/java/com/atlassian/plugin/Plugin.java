/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin;

import java.io.InputStream;

/** An installed plug-in: its key, its information and its resources. */
public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();

    PluginState getPluginState();

    /** Null when the plug-in has no such resource. */
    InputStream getResourceAsStream(String name);
}
