/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.core;

/** Content kept in versions. */
public interface Versioned {
    boolean isLatestVersion();

    Versioned getLatestVersion();
}
