/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.server;

/** Tells the host's current state. */
public interface ApplicationStatusService {
    ApplicationState getState();
}
