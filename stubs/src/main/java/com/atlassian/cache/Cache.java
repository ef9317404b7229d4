/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache that loads missing values through its loader, on one node. */
public class Cache<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final CacheLoader<K, V> loader;

    public Cache(CacheLoader<K, V> loader) {
        this.loader = loader;
    }

    public V get(K key) {
        return values.computeIfAbsent(key, loader::load);
    }

    public void remove(K key) {
        values.remove(key);
    }

    public void removeAll() {
        values.clear();
    }
}
