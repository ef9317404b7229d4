/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;

/** Keeps the plug-in's licence listeners and calls their @EventListener methods when the host publishes a licence event. */
public class SimplePluginLicenseEventRegistry implements PluginLicenseEventRegistry {
    private final SimpleEventPublisher listeners = new SimpleEventPublisher();

    @Override
    public void register(Object listener) {
        listeners.register(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.unregister(listener);
    }

    /** Tells the registered listeners that the plug-in's licence changed. */
    public void publish(PluginLicenseEvent event) {
        listeners.publish(event);
    }
}
