/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.plugin;

/** A plug-in was enabled. */
public class PluginEnableEvent extends PluginEvent {
    public PluginEnableEvent(Object source, String pluginKey) {
        super(source, pluginKey);
    }
}
