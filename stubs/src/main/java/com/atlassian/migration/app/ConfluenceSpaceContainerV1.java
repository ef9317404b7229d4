/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

/** A Confluence space of a migration: its key and its id on the server (the source id). */
public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;
    private final String sourceId;

    public ConfluenceSpaceContainerV1(String key, String sourceId) {
        super(ContainerType.ConfluenceSpace);
        this.key = key;
        this.sourceId = sourceId;
    }

    public String getKey() {
        return key;
    }

    public String getSourceId() {
        return sourceId;
    }
}
