/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app.gateway;

/** The migration a listener takes part in: its id and name, the server's client key, the cloud site. */
public class MigrationDetailsV1 {
    private final String migrationId;
    private final String name;
    private final String confluenceClientKey;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String name, String confluenceClientKey, String cloudUrl) {
        this.migrationId = migrationId;
        this.name = name;
        this.confluenceClientKey = confluenceClientKey;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getName() {
        return name;
    }

    public String getConfluenceClientKey() {
        return confluenceClientKey;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
