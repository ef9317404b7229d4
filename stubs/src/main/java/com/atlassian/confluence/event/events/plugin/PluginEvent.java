/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The base of Confluence's events about one plug-in, named by its key. */
public abstract class PluginEvent extends ConfluenceEvent {
    private final String pluginKey;

    protected PluginEvent(Object source, String pluginKey) {
        super(source);
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
