/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.config.lifecycle;

/** Something the host tells when it starts up and when it shuts down. */
public interface LifecycleItem {
    void startup(LifecycleContext context);

    void shutdown(LifecycleContext context);
}
