/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.server.ApplicationState;
import com.atlassian.confluence.server.ApplicationStatusService;

/** The host's state: STARTING until the host sets it RUNNING once it is up. */
public class MemoryApplicationStatusService implements ApplicationStatusService {
    private volatile ApplicationState state = ApplicationState.STARTING;

    public void setState(ApplicationState state) {
        this.state = state;
    }

    @Override
    public ApplicationState getState() {
        return state;
    }
}
