/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.plugin;

/** A plug-in was disabled. */
public class PluginDisableEvent extends PluginEvent {
    public PluginDisableEvent(Object source, String pluginKey) {
        super(source, pluginKey);
    }
}
