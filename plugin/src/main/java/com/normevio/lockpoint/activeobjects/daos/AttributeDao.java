/*
 * Holds attribute values per space and Attribute.Type, one row each, cached under a key built from
 * the space and the type text. Reads go through getRaw, which asks the cache and turns the shared
 * placeholder back into null. On a miss, the loader rebuilds the space id and type from the key
 * and queries the table. save updates the row in place or creates it, and both save and delete end
 * by removing the cache entry.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AbstractEntityCache;
import com.normevio.lockpoint.activeobjects.entities.AttrEntity;
import com.normevio.lockpoint.activeobjects.models.Attribute;
import com.normevio.lockpoint.ContentQuery;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class AttributeDao extends AbstractEntityCache<AttrEntity> {

    // Cached in place of a missing row so that absent attributes are not looked up again
    private final AttrEntity NULL_ENTITY = createNullEntity(AttrEntity.class);

    @Override
    protected AttrEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, AttrEntity> getCacheLoader(ActiveObjects activeObjects) {
        return key -> {
            // The key is parsed back into a space id and type, and the query comes from the same
            // inherited getSpaceIdQuery that delete uses.
            ContentQuery query = getSpaceIdQuery(cacheKeyToSpaceId(key), cacheKeyToType(key));
            AttrEntity entity = enforceUnique(activeObjects, activeObjects.find(AttrEntity.class,
                    query.getWhere(),
                    query.getParams()));
            if (entity == null) {
                return NULL_ENTITY;
            }
            return entity;
        };
    }

    private AttrEntity getRaw(ActiveObjects ao, Space space, Attribute.Type type) {
        AttrEntity entity = getCache(ao).get(paramsToCacheKey(space, type.toString()));
        // The placeholder is recognised by reference, so only that exact instance counts as a
        // missing attribute.
        if (entity == NULL_ENTITY) {
            return null;
        }
        return entity;
    }

    public Attribute get(ActiveObjects ao, Space space, Attribute.Type type) {
        AttrEntity entity = getRaw(ao, space, type);
        if (entity != null) {
            // The Attribute takes the caller's space and type, and the entity supplies the values.
            return new Attribute(space, type, entity);
        }
        return null;
    }

    public void save(ActiveObjects ao, Attribute model) {
        try {
            // Only the three value columns change on update, since space and type identify the
            // row.
            AttrEntity entity = getRaw(ao, model.getSpace(), model.getType());
            if (entity != null) {
                entity.setBoolValue(model.getBoolValue());
                entity.setLongValue(model.getLongValue());
                entity.setStringValue(model.getStringValue());
                entity.save();
            } else {
                entity = ao.create(AttrEntity.class,
                        new DBParam("SPACE_ID", spaceToId(model.getSpace())),
                        new DBParam("TYPE", model.getType().toString()),
                        new DBParam("BOOL_VALUE", model.getBoolValue()),
                        new DBParam("LONG_VALUE", model.getLongValue()),
                        new DBParam("STRING_VALUE", model.getStringValue())
                );
                entity.save();
            }
        } finally {
            // Placed in finally so the entry is dropped even when the write throws.
            invalidateCache(ao, model.getSpace(), model.getType());
        }
    }

    public void delete(ActiveObjects ao, Space space, Attribute.Type type) {
        ContentQuery query = getSpaceIdQuery(space, type);
        // The where-clause comes from the same query builder as the loader, so the removed row is
        // the one this cache key would load.
        ao.deleteWithSQL(AttrEntity.class, query.getWhere(), query.getParams());
        invalidateCache(ao, space, type);
    }

    private void invalidateCache(ActiveObjects ao, Space space, Attribute.Type type) {
        getCache(ao).remove(paramsToCacheKey(space, type.toString()));
    }

    private ContentQuery getSpaceIdQuery(Space space, Attribute.Type type) {
        return getSpaceIdQuery(spaceToId(space), type.toString());
    }

}
