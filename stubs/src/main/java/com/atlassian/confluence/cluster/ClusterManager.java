/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.cluster;

/** Whether the host can run in a cluster, whether it does, and its cluster's state. */
public interface ClusterManager {
    boolean isClusterSupported();

    boolean isClustered();

    ClusterInformation getClusterInformation();
}
