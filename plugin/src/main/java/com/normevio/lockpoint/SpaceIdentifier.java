/*
 * Pairs a Confluence space key with the migration source ID of that space, as read from the
 * gateway's space containers.
 */
package com.normevio.lockpoint;

public final class SpaceIdentifier {
    public SpaceIdentifier(String spaceKey, String sourceId) {
        this.spaceKey = spaceKey;
        this.sourceId = sourceId;
    }
    private final String spaceKey;
    private final String sourceId;
    public final String getSpaceKey() { return spaceKey; }
    public final String getSourceId() { return sourceId; }
}
