/*
 * A Confluence event for a lockpoint license change; as a ClusterEvent it can reach other nodes,
 * where the listener unwraps it from ClusterEventWrapper.
 */
package com.normevio.lockpoint.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

public class LockpointLicenseEvent extends ConfluenceEvent implements ClusterEvent
{
    private static final long serialVersionUID = 367759179L;

    public LockpointLicenseEvent(final Object src)
    {
        super(src);
    }
}
