package com.normevio.lockpoint;

import com.atlassian.beehive.ClusterLock;

/**
 * A handle class with ClusterLock.
 */
public class ClusterLockHandle
{
    private ClusterLock lock;

    /**
     * An empty handle; release does nothing.
     */
    public ClusterLockHandle() {
        this.lock = null;
    }

    /**
     * Constructor
     * @param clusterLock a ClusterLock.
     */

    public ClusterLockHandle(ClusterLock clusterLock)
    {
        lock = clusterLock;
    }

    /**
     * Releases the lock.
     */

    public final void release()
    {

        // A handle with no lock releases nothing.
        if (lock != null) {

            lock.unlock();

        }

    }

}
