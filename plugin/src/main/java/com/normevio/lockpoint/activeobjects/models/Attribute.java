/*
 * Holds one setting of a space, named by Type, with its value in one of three typed fields.
 */
package com.normevio.lockpoint.activeobjects.models;

import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.entities.AttrEntity;

public class Attribute {
    public enum Type {
        LOCKPOINT_ENABLED, WARNING_TIMEOUT, UNLOCK_TIMEOUT
    }

    private Space space;
    private Type type;

    private Boolean boolValue;
    private Long longValue;
    private String stringValue;

    /**
     * Shared by every constructor; each typed constructor then sets just one of the three value
     * fields and leaves the other two null, so callers must read the getter that matches the Type.
     */
    private Attribute(Space space, Type type) {
        this.space = space;
        this.type = type;
    }

    public Attribute(Space space, Type type, Boolean value) {
        this(space, type);
        boolValue = value;
    }

    public Attribute(Space space, Type type, Long value) {
        this(space, type);
        longValue = value;
    }

    public Attribute(Space space, Type type, String value) {
        this(space, type);
        stringValue = value;
    }

    /**
     * Copies all three columns from the entity, whichever of them are filled.
     */
    public Attribute(Space space, Type type, AttrEntity entity) {
        this(space, type);
        boolValue = entity.getBoolValue();
        longValue = entity.getLongValue();
        stringValue = entity.getStringValue();
    }

    public Space getSpace() {
        return space;
    }

    public Type getType() {
        return type;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
