/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.cluster;

/** Marks an event that is also sent to the other nodes of a cluster. */
public interface ClusterEvent {
}
