/** Stand-in of the Confluence previews plug-in's event, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugins.previews.api;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

/** Companion reported an action on an attachment: the user who took it, the attachment and the action. */
public class CompanionActionEvent extends ConfluenceEvent {
    private final ConfluenceUser trigger;
    private final Long attachmentId;
    private final CompanionActionBean companionActionBean;

    public CompanionActionEvent(Object source, ConfluenceUser trigger, Long attachmentId,
            CompanionActionBean companionActionBean) {
        super(source);
        this.trigger = trigger;
        this.attachmentId = attachmentId;
        this.companionActionBean = companionActionBean;
    }

    public ConfluenceUser getTrigger() {
        return trigger;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public CompanionActionBean getCompanionActionBean() {
        return companionActionBean;
    }
}
