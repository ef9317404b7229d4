/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's static service locator: its components by name, registered by the host. */
public final class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ContainerManager() {
    }

    public static void registerComponent(String name, Object component) {
        COMPONENTS.put(name, component);
    }

    /** Null when no component has the name. */
    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }

    public static <T> T getComponent(String name, Class<T> type) {
        return type.cast(COMPONENTS.get(name));
    }
}
