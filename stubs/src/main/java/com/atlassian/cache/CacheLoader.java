/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.cache;

/** Loads the value of a key that the cache does not hold. */
public interface CacheLoader<K, V> {
    V load(K key);
}
