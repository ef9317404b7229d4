/*
 * Pairs a space with one permission entry given as type and value strings, either passed in
 * directly or copied from a PermissionEntity.
 */
package com.normevio.lockpoint.activeobjects.models;

import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.entities.PermissionEntity;

public class Permission {
    private Space space;
    private String type;
    private String value;

    public Permission(Space space, PermissionEntity entity) {
        // Delegates to the string constructor with the entity's type and value.
        this(space, entity.getType(), entity.getValue());
    }

    public Permission(Space space, String type, String value) {
        this.space = space;
        this.type = type;
        this.value = value;
    }

    public Space getSpace() {
        return space;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
