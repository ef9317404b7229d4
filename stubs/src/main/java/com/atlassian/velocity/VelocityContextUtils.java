/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.velocity;

import java.util.HashMap;
import java.util.Map;

/** Velocity context helpers. */
public final class VelocityContextUtils {
    private VelocityContextUtils() {
    }

    /** The parameters for rendering a body: a copy of the given ones, so rendering cannot change them. */
    public static Map<String, Object> getContextParamsBody(Map<String, Object> params) {
        return params != null ? new HashMap<>(params) : new HashMap<>();
    }
}
