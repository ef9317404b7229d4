/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.server;

/** Where the host is in its life: still starting, or running. */
public enum ApplicationState {
    STARTING,
    RUNNING
}
