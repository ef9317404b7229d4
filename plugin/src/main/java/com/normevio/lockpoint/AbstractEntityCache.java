package com.normevio.lockpoint;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a very generic version of a cache that stores local types mapped to a
 * non-Java object.
 */

public abstract class AbstractEntityCache<E>
{
    private static final Logger log = LoggerFactory.getLogger(AbstractEntityCache.class);

    /**
     * Limit used by the no-argument constructor; subclasses can pass their own through the other
     * constructor.
     */
    private static final int DEFAULT_MAX_CACHE_ENTRIES = 1000;
    /**
     * Separator for composite cache keys, e.g. space id 42 and type "x" give "42:x". Key parts
     * must not contain it, or getKeyPart splits them in the wrong places.
     */
    protected static final char DELIM = ':';

    /**
     * Stands in for a null space or language inside a key; the cacheKeyTo* helpers turn it back
     * into null. A real part equal to "null" therefore also reads back as null.
     */
    private static final String NULL = "null";

    private final int maxCacheEntries;

    @Inject
    @ComponentImport
    private CacheManager cacheManager;

    /**
     * Null until the first getCache call, and null again after resetCache.
     */
    private Cache<String, E> cache;

    public AbstractEntityCache()
    {
        this(DEFAULT_MAX_CACHE_ENTRIES);
    }

    public AbstractEntityCache(int maxCacheEntries)
    {
        this.maxCacheEntries = maxCacheEntries;
    }

    /**
     * Return an entity that corresponds to "no value" for {@link #getNullEntity()}
     */
    @SuppressWarnings("unchecked")
    protected E createNullEntity(Class<E> entityClass)
    {
        // Every method on this proxy returns null, so calling one that returns a primitive throws
        // NullPointerException.
        return (E) Proxy.newProxyInstance(entityClass.getClassLoader(), new Class[] { entityClass }, NULL_INVOCATION_HANDLER);
    }

    /**
     * Return the name of the cache instance, unique per-class and per-plugin-version.
     */
    protected String getCacheName()
    {
        // Putting the version in the name gives each plugin version its own cache, so entries
        // stored by another version are not read.
        return getClass().getCanonicalName() + ":" + VersionInfo.getVersion();
    }

    /**
     * Lazily initialize and return a cache based on the cache name and loader provided by the concrete subclass.
     */
    protected synchronized Cache<String, E> getCache(final ActiveObjects ao)
    {
        // Synchronized, so only one caller builds the cache. Later calls return it and ignore
        // their ao argument.
        if (cache != null)
        {
            return cache;
        }
        // Replicated across the cluster by invalidation, capped at maxCacheEntries, and an entry
        // expires 15 minutes after its last access.
        final CacheSettings settings = new CacheSettingsBuilder()
                .replicateAsynchronously()
                .replicateViaInvalidation()
                .flushable()
                .maxEntries(maxCacheEntries)
                .expireAfterAccess(15, TimeUnit.MINUTES).build();
        cache = cacheManager.getCache(getCacheName(), getCacheLoader(ao), settings);
        return cache;
    }

    /**
     * Drops the reference, so the next getCache fetches the cache again with a fresh loader.
     */
    public synchronized void resetCache()
    {
        if (cache != null)
        {
            cache.removeAll();
        }
        cache = null;
    }

    /**
     * Get a cache loader for the specific entity type that this cache stores.
     */
    protected abstract CacheLoader<String, E> getCacheLoader(ActiveObjects ao);

    public static Long spaceToId(Space space)
    {
        return space != null ? space.getId() : null;
    }

    /**
     * Enforce that the supplied array has at most one element; if it is larger than that, delete all but zeroth element.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Entity> T enforceUnique(ActiveObjects ao, T[] entities)
    {
        // Null or empty input gives null. Otherwise the first element is kept and every other one
        // is deleted from the store, so callers see at most one entity.
        if (entities == null || entities.length == 0)
        {
            return null;
        }
        else
        {
            for (int i = 1; i < entities.length; i++)
            {
                log.warn("Correcting duplicated AO entity for entity of type class {}", entities.getClass());
                ao.delete(entities[i]);
            }
            return entities[0];
        }
    }

    protected static String spaceToCacheKey(Space space)
    {
        if (space != null)
        {
            return spaceToId(space).toString();
        }
        else
        {
            return NULL;
        }
    }

    public static String languageToCacheKey(String language)
    {
        if (language != null)
        {
            return language;
        }
        else
        {
            return NULL;
        }
    }

    public static String paramsToCacheKey(Space space, String type)
    {
        // A null space gives "null:x", and a null type gives "42:null".
        return spaceToCacheKey(space) + DELIM + type;
    }

    /**
     * Utility to break apart a Lockpoint cache lookup key into its constituent parts.
     */
    @SuppressWarnings("WeakerAccess")
    private static String getKeyPart(String key, int idx)
    {
        // The -1 limit keeps trailing empty parts.
        String[] parts = key.split(Character.toString(DELIM), -1);

        // An out-of-range index is logged and returns null instead of throwing.
        if (idx < 0 || idx >= parts.length)
        {
            log.warn("Requested nonexistent index {} of key: {}", idx, key);
            return null;
        }
        else
        {
            return parts[idx];
        }
    }

    protected static Long cacheKeyToSpaceId(String key)
    {
        String part = getKeyPart(key, 0);
        // A part that is not a number, or a missing part, makes Long.parseLong throw
        // NumberFormatException.
        return NULL.equals(part) ? null : Long.parseLong(part);
    }

    protected static Long cacheKeyToAttachmentId(String part)
    {
        // Takes a single key part that is already split, not a whole key.
        return part == null || NULL.equals(part) ? null : Long.parseLong(part);
    }

    protected static String cacheKeyToType(String key)
    {
        return getKeyPart(key, 1);
    }

    protected static String cacheKeyToLanguage(String key)
    {
        String part = getKeyPart(key, 2);
        // Index 2 holds the language. Keys built by paramsToCacheKey have only two parts, so for
        // them this logs and returns null.
        return NULL.equals(part) ? null : part;
    }

    /**
     * Implement this to provide a value used to cache the fact that there is no entity for a given key.
     */
    protected abstract E getNullEntity();

    @SuppressWarnings("unused")
    protected AttachmentIdQuery getAttachmentIdQuery(final long attachmentId)
    {
        return new AttachmentIdQuery(attachmentId);
    }

    @SuppressWarnings("unused")
    protected SpaceIdQuery getSpaceIdQuery(final Long spaceId)
    {
        return new SpaceIdQuery(spaceId);
    }

    @SuppressWarnings("unused")
    protected SpaceIdQuery getSpaceIdQuery(final Long spaceId, final String type)
    {
        final SpaceIdQuery query = new SpaceIdQuery(spaceId);
        // Narrows the space-id condition to rows of the given type.
        query.appendCondition(" AND TYPE = ?", type);
        return query;
    }

    protected ContentQuery getTypeQuery(final String type)
    {
        return new TypeQuery(type);
    }

    private static final InvocationHandler NULL_INVOCATION_HANDLER = (proxy, method, args) -> null;
}
