package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.event.Event;

import java.io.Serializable;

/**
 *  Cluster event class - notifies the cluster nodes that the license has changed
 *  and they should update to the new license.
 *
 */
public class LockpointLicenseEvent extends Event implements ClusterEvent, Serializable
{
    /**
     * Sent to other cluster nodes, so this value must stay the same on every node.
     */
    static final long serialVersionUID = 367759178;

    /**
     * Event needs a source; one shared object serves every instance.
     */
    private static final Object EVENT_SOURCE = new Object();

    public LockpointLicenseEvent()
    {
        super(EVENT_SOURCE);
    }
}
