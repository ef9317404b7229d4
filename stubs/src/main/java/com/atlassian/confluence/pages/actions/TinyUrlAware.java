/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.pages.actions;

/** Marks an action whose page may be reached by a short URL. */
public interface TinyUrlAware {
}
