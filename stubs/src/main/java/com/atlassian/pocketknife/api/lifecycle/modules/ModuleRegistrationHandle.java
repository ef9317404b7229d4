/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.pocketknife.api.lifecycle.modules;

/** The modules loaded by one call, to be taken out again. */
public interface ModuleRegistrationHandle {
    void unregister();
}
