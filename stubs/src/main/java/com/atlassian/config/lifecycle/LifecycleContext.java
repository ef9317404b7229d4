/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.config.lifecycle;

/** What the host hands to life-cycle items when it starts and stops. */
public class LifecycleContext {
}
