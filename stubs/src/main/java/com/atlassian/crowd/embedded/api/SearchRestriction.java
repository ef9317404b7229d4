/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.embedded.api;

/** A condition that the entities of a directory search must meet. */
public interface SearchRestriction {
}
