/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** Confluence's own licence was changed. */
public class LicenceUpdatedEvent extends ConfluenceEvent {
    public LicenceUpdatedEvent(Object source) {
        super(source);
    }
}
