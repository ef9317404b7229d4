/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.plugin.web;

/** The host's web items and sections; refresh() makes it read them again. */
public interface WebInterfaceManager {
    void refresh();
}
