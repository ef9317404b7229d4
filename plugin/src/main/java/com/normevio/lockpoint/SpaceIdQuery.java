package com.normevio.lockpoint;

/**
 * The rows whose SPACE_ID is the given value; a null space (the global settings) is SPACE_ID IS
 * NULL, since "= ?" bound to null matches no row.
 */
public class SpaceIdQuery extends ContentQuery {

    public SpaceIdQuery(Long spaceId) {
        super(spaceId == null ? "SPACE_ID IS NULL" : "SPACE_ID = ?",
                spaceId == null ? new Object[0] : new Object[] { spaceId });
    }
}
