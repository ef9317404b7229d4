/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.crowd.embedded.api;

/** A group found in the directory, known by its name. */
public interface Group {
    String getName();
}
