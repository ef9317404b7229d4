/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.upm.api.license;

/** Calls the @EventListener methods of registered listeners when the plug-in's licence changes. */
public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
