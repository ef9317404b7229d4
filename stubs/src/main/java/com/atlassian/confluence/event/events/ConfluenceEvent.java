/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

/** An event of Confluence itself. */
public class ConfluenceEvent extends Event {
    public ConfluenceEvent(Object source) {
        super(source);
    }
}
