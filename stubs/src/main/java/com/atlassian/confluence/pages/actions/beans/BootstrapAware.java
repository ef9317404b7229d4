/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions.beans;

/** Marks an action whose beans are set up before its parameters are set. */
public interface BootstrapAware {
}
