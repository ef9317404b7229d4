/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.beehive;

/** A lock shared by every node of the cluster, taken and released by name. */
public interface ClusterLock {
    void lock();

    void unlock();
}
