/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

/** Finds any content by its id. */
public interface ContentEntityManager {
    /** Null when no content has the id. */
    ContentEntityObject getById(long id);
}
