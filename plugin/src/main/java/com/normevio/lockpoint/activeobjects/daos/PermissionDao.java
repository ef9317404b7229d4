/*
 * Keeps a list of permission values per space and type as separate rows, and caches the whole
 * array of rows under one key built from the space and type. get always returns an array, which is
 * empty when there are no rows, and never null. save replaces the stored list: it first deletes
 * every row for the space and type, which also drops the cache entry, then inserts one row per
 * value.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AbstractEntityCache;
import com.normevio.lockpoint.activeobjects.entities.PermissionEntity;
import com.normevio.lockpoint.activeobjects.models.Permission;
import com.normevio.lockpoint.ContentQuery;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class PermissionDao extends AbstractEntityCache<PermissionEntity[]> {

    /**
     * An empty array serves as the placeholder, and getRaw spots it by reference. An empty array
     * returned by find is a different object, but get turns it into an empty result too.
     */
    private final PermissionEntity[] NULL_ENTITY = new PermissionEntity[0];

    @Override
    protected PermissionEntity[] getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, PermissionEntity[]> getCacheLoader(ActiveObjects activeObjects) {
        return key -> {
            ContentQuery query = getSpaceIdQuery(cacheKeyToSpaceId(key), cacheKeyToType(key));
            PermissionEntity[] entities = activeObjects.find(PermissionEntity.class,
                    query.getWhere(),
                    query.getParams());
            // Only a null result from find becomes the placeholder; an empty array is cached as
            // returned.
            if (entities == null) {
                return NULL_ENTITY;
            }
            return entities;
        };
    }

    private PermissionEntity[] getRaw(ActiveObjects ao, Space space, String type) {
        PermissionEntity[] entities = getCache(ao).get(paramsToCacheKey(space, type));
        if (entities == NULL_ENTITY) {
            return null;
        }
        return entities;
    }

    public Permission[] get(ActiveObjects ao, Space space, String type) {
        PermissionEntity[] entities = getRaw(ao, space, type);
        if (entities == null) {
            // Returning an empty array instead of null means callers can iterate the result
            // without a null check.
            return new Permission[0];
        }
        return Arrays.stream(entities)
                .map(e -> new Permission(space, e))
                .toArray(Permission[]::new);
    }

    public void save(ActiveObjects ao, Space space, String type, List<String> values) {
        // Replaces rather than merges. For example, values ["a","b"] over stored ["b","c"] leave
        // rows "a" and "b". An empty list leaves no rows, and a repeated value gets one row per
        // occurrence.
        delete (ao, space, type);
        values.forEach(
                value -> {
                    PermissionEntity entity = ao.create(PermissionEntity.class,
                            new DBParam("SPACE_ID", spaceToId(space)),
                            new DBParam("TYPE", type),
                            new DBParam("VALUE", value)
                    );
                    entity.save();
                }
        );
    }

    public void delete(ActiveObjects ao, Space space, String type) {
        ContentQuery query = getSpaceIdQuery(space, type);
        ao.deleteWithSQL(PermissionEntity.class, query.getWhere(), query.getParams());
        // Dropping the entry here also covers save, which calls this before inserting.
        invalidateCache(ao, space, type);
    }

    private void invalidateCache(ActiveObjects ao, Space space, String type) {
        getCache(ao).remove(paramsToCacheKey(space, type));
    }

    private ContentQuery getSpaceIdQuery(Space space, String type) {
        return getSpaceIdQuery(spaceToId(space), type);
    }

}
