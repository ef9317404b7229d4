/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.sal.api;

/** The host's version and build number. */
public interface ApplicationProperties {
    String getVersion();

    String getBuildNumber();
}
