/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.setup;

/** How the host was started: the context path its web application is served under. */
public interface BootstrapManager {
    /** Such as "/confluence"; "" at the root. */
    String getWebAppContextPath();
}
