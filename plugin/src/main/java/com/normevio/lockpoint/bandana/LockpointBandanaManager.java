/*
 * Reads, writes and removes typed values under string keys, and lists those keys, for a space; in
 * the implementation shown, a null space means global.
 */
package com.normevio.lockpoint.bandana;

import com.atlassian.confluence.spaces.Space;

public interface LockpointBandanaManager
{
	<T> T get(final Space space, final String key, final Class<T> clazz);

	<T> void set(final Space space, final String key, final Class<T> clazz, final T obj);

	void remove(final Space space, final String key);

	Iterable<String> getKeys(final Space space);
}
