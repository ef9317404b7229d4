/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.event;

import java.util.EventObject;

/** The base of the host's events: something that happened, and the object it came from. */
public class Event extends EventObject {
    public Event(Object source) {
        super(source);
    }
}
