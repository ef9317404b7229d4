/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.cluster;

/** What the host knows of its cluster: whether it is running. */
public class ClusterInformation {
    private final boolean running;

    public ClusterInformation(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
