/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** A plug-in is about to be disabled. */
public class PluginDisablingEvent extends PluginEvent {
    public PluginDisablingEvent(Plugin plugin) {
        super(plugin);
    }
}
