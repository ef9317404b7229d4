package com.normevio.lockpoint;

/**
 * The rows whose TYPE is the given value.
 */
public class TypeQuery extends ContentQuery {

    public TypeQuery(String type) {
        super("TYPE = ?", type);
    }
}
