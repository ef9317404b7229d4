/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.beehive;

/** Hands out the cluster's locks by name; the same name gives the same lock. */
public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
