package com.normevio.lockpoint.activeobjects.models;

import com.normevio.lockpoint.activeobjects.entities.ConfigEntity;

/**
 * A global setting: a named boolean.
 */
public class Config {
    private final String type;
    private final boolean value;

    public Config(String type, boolean value) {
        this.type = type;
        this.value = value;
    }

    public Config(ConfigEntity entity) {
        this(entity.getType(), entity.getBoolValue());
    }

    public String getType() {
        return type;
    }

    public boolean getValue() {
        return value;
    }
}
