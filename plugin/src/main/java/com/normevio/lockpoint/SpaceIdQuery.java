package com.normevio.lockpoint;

/**
 * The rows whose SPACE_ID is the given value.
 */
public class SpaceIdQuery extends ContentQuery {

    public SpaceIdQuery(Long spaceId) {
        super("SPACE_ID = ?", spaceId);
    }
}
