package com.normevio.lockpoint;

/**
 * A Confluence identity (a group's name, a user key) and the cloud id a migration maps it to. The
 * migration exporter reads the cloud id; the space export writes a group as its name and id.
 */
public final class GroupPermission {
    private final String confluenceId;
    private final String cloudId;

    public GroupPermission(String confluenceId, String cloudId) {
        this.confluenceId = confluenceId;
        this.cloudId = cloudId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getGroupName() {
        return confluenceId;
    }

    public String getGroupId() {
        return cloudId;
    }
}
