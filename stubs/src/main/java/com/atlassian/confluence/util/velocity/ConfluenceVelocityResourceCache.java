/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.util.velocity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.ResourceCacheImpl;

/**
 * The cache of the host's Velocity engine (its resource.manager.cache.class); the last one an engine
 * initialised is the instance.
 */
public class ConfluenceVelocityResourceCache extends ResourceCacheImpl {
    private static volatile ConfluenceVelocityResourceCache instance;

    /** Null until an engine has initialised this cache. */
    public static ConfluenceVelocityResourceCache getInstance() {
        return instance;
    }

    @Override
    public void initialize(RuntimeServices runtimeServices) {
        super.initialize(runtimeServices);
        instance = this;
    }

    /** Forgets every cached template. */
    public void clear() {
        cache.clear();
    }

    /**
     * Forgets the template under the name, with or without its leading slash; the cache's keys are
     * the resource type followed by the name.
     */
    public static void removeFromCaches(String templateName) {
        ConfluenceVelocityResourceCache current = instance;
        if (current == null) {
            return;
        }
        String name = unrooted(templateName);
        List<Object> matching = new ArrayList<>();
        synchronized (current.cache) {
            for (Iterator<?> keys = current.enumerateKeys(); keys.hasNext(); ) {
                Object key = keys.next();
                if (unrooted(String.valueOf(key).replaceFirst("^\\d+", "")).equals(name)) {
                    matching.add(key);
                }
            }
        }
        matching.forEach(current::remove);
    }

    private static String unrooted(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
