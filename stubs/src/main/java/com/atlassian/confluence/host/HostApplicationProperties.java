/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.sal.api.ApplicationProperties;

/** The host's version, which an upgrade changes, and numeric build number. */
public class HostApplicationProperties implements ApplicationProperties {
    private volatile String version;
    private final String buildNumber;

    public HostApplicationProperties(String version, String buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
}
