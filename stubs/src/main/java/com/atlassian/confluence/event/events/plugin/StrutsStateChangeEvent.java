/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** Struts was started or stopped. */
public class StrutsStateChangeEvent extends ConfluenceEvent {
    public StrutsStateChangeEvent(Object source) {
        super(source);
    }
}
