/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.Event;

/** A cluster event as it arrives from another node, wrapped around the original event. */
public class ClusterEventWrapper extends ConfluenceEvent {
    private final Event event;

    public ClusterEventWrapper(Object source, Event event) {
        super(source);
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
