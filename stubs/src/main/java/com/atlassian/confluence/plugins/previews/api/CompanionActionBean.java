/** Stand-in of the Confluence previews plug-in's event, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugins.previews.api;

/** What a CompanionActionEvent reports Companion did. */
public class CompanionActionBean {
    private final CompanionAction action;

    public CompanionActionBean(CompanionAction action) {
        this.action = action;
    }

    public CompanionAction getAction() {
        return action;
    }
}
