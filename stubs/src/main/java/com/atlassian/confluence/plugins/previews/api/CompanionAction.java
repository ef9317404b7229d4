/** Stand-in of the Confluence previews plug-in's event, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.plugins.previews.api;

/**
 * A Companion action, read by its name. The plug-in names only DISCARD; OTHER stands for every other
 * action, which the plug-in ignores.
 */
public enum CompanionAction {
    DISCARD,
    OTHER
}
