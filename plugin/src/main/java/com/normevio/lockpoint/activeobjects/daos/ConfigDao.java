/*
 * Stores boolean settings named by a type string, one row per type, behind a cache keyed directly
 * by that string. get and save read through getRaw, where the shared placeholder stands for a
 * missing row. On a miss, the loader queries by the key using getTypeQuery. save and delete both
 * finish by removing the type's cache entry.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.normevio.lockpoint.AbstractEntityCache;
import com.normevio.lockpoint.activeobjects.entities.ConfigEntity;
import com.normevio.lockpoint.activeobjects.models.Config;
import com.normevio.lockpoint.ContentQuery;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class ConfigDao extends AbstractEntityCache<ConfigEntity> {

    private final ConfigEntity NULL_ENTITY = createNullEntity(ConfigEntity.class);

    @Override
    protected ConfigEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, ConfigEntity> getCacheLoader(ActiveObjects activeObjects) {
        return key -> {
            // The key is the type itself, so nothing needs parsing before the query is built.
            ContentQuery query = getTypeQuery(key);
            ConfigEntity entity = enforceUnique(activeObjects, activeObjects.find(ConfigEntity.class,
                    query.getWhere(),
                    query.getParams()));
            if (entity == null) {
                return NULL_ENTITY;
            }
            return entity;
        };
    }

    private ConfigEntity getRaw(ActiveObjects ao, String type) {
        ConfigEntity entity = getCache(ao).get(type);
        // Mapping the placeholder to null makes get return null for an unset type rather than a
        // Config.
        if (entity == NULL_ENTITY) {
            return null;
        }
        return entity;
    }

    public Config get(ActiveObjects ao, String type) {
        ConfigEntity entity = getRaw(ao, type);
        if (entity != null) {
            return new Config(entity);
        }
        return null;
    }

    public void save(ActiveObjects ao, Config model) {
        try {
            ConfigEntity entity = getRaw(ao, model.getType());
            if (entity != null) {
                // Only the boolean value changes on update, because the type is the lookup key.
                entity.setBoolValue(model.getValue());
                entity.save();
            } else {
                entity = ao.create(ConfigEntity.class,
                        new DBParam("TYPE", model.getType()),
                        new DBParam("BOOL_VALUE", model.getValue())
                );
                entity.save();
            }
        } finally {
            // Placed in finally so a failed write still drops the cached entry.
            invalidateCache(ao, model.getType());
        }
    }

    public void delete(ActiveObjects ao, String type) {
        ContentQuery query = getTypeQuery(type);
        ao.deleteWithSQL(ConfigEntity.class, query.getWhere(), query.getParams());
        invalidateCache(ao, type);
    }

    private void invalidateCache(ActiveObjects ao, String type) {
        getCache(ao).remove(type);
    }
}
