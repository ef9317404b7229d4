package com.normevio.lockpoint.cluster;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.ClusterLockHandle;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ClusterHelper {

    private ClusterManager clusterManager;

    private ClusterLockService clusterLockService;

    @Inject
    public ClusterHelper(@ComponentImport ClusterManager clusterManager,
            @ComponentImport ClusterLockService clusterLockService)
    {
        this.clusterManager = clusterManager;
        this.clusterLockService = clusterLockService;
    }

    /**
     * True only when the manager exists, clustering is supported and enabled, and the cluster
     * reports it is running; any failed check gives false.
     */
    public Boolean inCluster(){
        // if the clusterManager is present and supported and clustered
        if(
                null != clusterManager &&
                        clusterManager.isClusterSupported() &&
                        clusterManager.isClustered()
        )
        {
            // if the cluster is running - we're clustered
            return clusterManager.getClusterInformation().isRunning();
        }
        return Boolean.FALSE;
    }

    public ClusterLockHandle obtainClusterLock(String lockName)
    {
        // if we're not in a cluster - return a handle without a lock
        if( ! inCluster() )
        {
            // Outside a cluster no lock is taken, so callers get a handle holding no lock.
            return new ClusterLockHandle();
        }
        //  get the lock
        ClusterLock lock = clusterLockService.getLockForName(lockName);
        // lock - this will block until the lock can be obtained or an exception is thrown
        lock.lock();
        // The lock is already held here; if building the handle throws, it is released so it is
        // never left held without a handle, and null is returned.
        try{
            return new ClusterLockHandle(lock);
        } catch (Exception e) {
            lock.unlock();
            return null;
        }
    }

}
