/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the request the current thread serves, among them its context path. */
public final class RequestCacheThreadLocal {
    private static final String CONTEXT_PATH = "confluence.context.path";
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private RequestCacheThreadLocal() {
    }

    /** The current thread's cache; an empty one when none was set. */
    public static Map<String, Object> getRequestCache() {
        return CACHE.get();
    }

    /** A null cache sets an empty one. */
    public static void setRequestCache(Map<String, Object> cache) {
        CACHE.set(cache != null ? cache : new HashMap<>());
    }

    /** The context path of the current request; null when the cache has none. */
    public static String getContextPath() {
        Object path = CACHE.get().get(CONTEXT_PATH);
        return path != null ? path.toString() : null;
    }
}
