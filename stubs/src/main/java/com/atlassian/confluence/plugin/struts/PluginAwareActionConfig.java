/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugin.struts;

import com.atlassian.plugin.Plugin;
import com.opensymphony.xwork2.config.entities.ActionConfig;

/** An action configuration that a plug-in supplies; the host loads every action class from its one class path. */
public class PluginAwareActionConfig extends ActionConfig {
    public PluginAwareActionConfig(ActionConfig config, Plugin plugin) {
        super(config);
    }
}
