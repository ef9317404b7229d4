/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The action configuration (XWork) was changed and rebuilt. */
public class XWorkStateChangeEvent extends ConfluenceEvent {
    public XWorkStateChangeEvent(Object source) {
        super(source);
    }
}
