package com.normevio.lockpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A where clause of the plug-in's tables with its parameters, as the DAOs hand them to Active
 * Objects; further conditions are appended with their own parameters.
 */
public class ContentQuery {
    private final StringBuilder where;
    private final List<Object> params = new ArrayList<>();

    public ContentQuery(String condition, Object... params) {
        where = new StringBuilder(condition);
        this.params.addAll(Arrays.asList(params));
    }

    public void appendCondition(String condition, Object param) {
        where.append(condition);
        params.add(param);
    }

    /** Appends a condition, such as "AND LANGUAGE = ?", after a space, with its parameters. */
    public void addCondition(String condition, Object... params) {
        where.append(' ').append(condition);
        this.params.addAll(Arrays.asList(params));
    }

    public String getWhere() {
        return where.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
