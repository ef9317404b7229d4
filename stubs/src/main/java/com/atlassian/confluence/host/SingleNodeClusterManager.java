/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.cluster.ClusterInformation;
import com.atlassian.confluence.cluster.ClusterManager;

/** The host runs on one node, not in a cluster. */
public class SingleNodeClusterManager implements ClusterManager {
    @Override
    public boolean isClusterSupported() {
        return false;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public ClusterInformation getClusterInformation() {
        return new ClusterInformation(false);
    }
}
