/*
 * Reads, writes and deletes per-space email templates stored as TemplateEntity rows, keyed by
 * space, template type and language, with reads served through a cache from the base class. get
 * and save both go through getRaw, which asks the cache; on a miss the loader from getCacheLoader
 * splits the string key back into its three parts, runs the same query that delete uses, and
 * caches NULL_ENTITY when no row matches. save and delete remove the cache entry for the key they
 * touched, so the next read goes back to the database.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AbstractEntityCache;
import com.normevio.lockpoint.ContentQuery;
import com.normevio.lockpoint.activeobjects.entities.TemplateEntity;
import com.normevio.lockpoint.activeobjects.models.Template;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class TemplateDao extends AbstractEntityCache<TemplateEntity> {
    /**
     * Sentinel cached for a key with no row, so a miss is stored as a value; getRaw compares
     * against it by identity and turns it back into null.
     */
    private final TemplateEntity NULL_ENTITY = createNullEntity(TemplateEntity.class);

    @Override
    protected TemplateEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, TemplateEntity> getCacheLoader(final ActiveObjects ao) {
        return key -> {
            Long spaceId = cacheKeyToSpaceId(key);
            // The key carries the type as its enum name, because callers build it from
            // type.toString(), so valueOf turns it back into the constant.
            Template.Type type = Template.Type.valueOf(cacheKeyToType(key));
            String language = cacheKeyToLanguage(key);

            ContentQuery query = getSpaceIdQuery(spaceId, type, language);

            // Uses the same space, type and language query as delete, so cache loads and deletes
            // select the same rows.
            TemplateEntity entity = enforceUnique(ao, ao.find(TemplateEntity.class, query.getWhere(), query.getParams()));

            if (entity == null) {
                return NULL_ENTITY;
            }

            return entity;
        };
    }

    private TemplateEntity getRaw(ActiveObjects ao, Space space, Template.Type type, String language) {
        TemplateEntity entity = getCache(ao).get(paramsToCacheKey(space, type.toString(), language));

        if (entity == NULL_ENTITY) {
            return null;
        }

        return entity;
    }

    public Template get(ActiveObjects ao, Space space, Template.Type type, String language) {
        TemplateEntity raw = getRaw(ao, space, type, language);

        if (raw == null) {
            return null;
        }

        // Format and type are stored as enum names; Enum.valueOf throws IllegalArgumentException
        // if a row holds a string that no longer names a constant.
        return new Template(space,
                Enum.valueOf(Template.Format.class, raw.getFormat()),
                Enum.valueOf(Template.Type.class, raw.getType()),
                raw.getLanguage(),
                raw.getSubject(),
                raw.getBody());
    }

    public void save(ActiveObjects ao, Template template) {
        try {
            // Reads through the cache, so an existing row for this space, type and language is
            // updated in place instead of a second one being created.
            TemplateEntity raw = getRaw(ao, template.getSpace(), template.getType(), template.getLanguage());

            // Only format, subject and body change; space, type and language form the lookup key
            // and stay as they are.
            if (raw != null) {
                raw.setFormat(template.getFormat().toString());
                raw.setSubject(template.getSubject());
                raw.setBody(template.getBody());

                raw.save();

                return;
            }

            // No row yet: SPACE_ID comes from spaceToId, and format and type are written as enum
            // names, matching how get and the loader read them back.
            raw = ao.create(TemplateEntity.class, new DBParam("SPACE_ID", spaceToId(template.getSpace())),
                    new DBParam("FORMAT", template.getFormat().toString()),
                    new DBParam("TYPE", template.getType().toString()),
                    new DBParam("LANGUAGE", template.getLanguage()),
                    new DBParam("SUBJECT", template.getSubject()),
                    new DBParam("BODY", template.getBody()));

            raw.save();
        } finally {
            invalidateCache(ao, template.getSpace(), template.getType(), template.getLanguage());
        }
    }

    public void delete(ActiveObjects ao, Space space, Template.Type type, String language) {
        ContentQuery query = getSpaceIdQuery(space, type, language);
        // Deletes every row matching the key with SQL, then drops the cached entry, which may hold
        // the sentinel or the deleted entity.
        ao.deleteWithSQL(TemplateEntity.class, query.getWhere(), query.getParams());

        invalidateCache(ao, space, type, language);
    }

    private void invalidateCache(ActiveObjects ao, Space space, Template.Type type, String language) {
        getCache(ao).remove(paramsToCacheKey(space, type.toString(), language));
    }

    private ContentQuery getSpaceIdQuery(Space space, Template.Type type, String language) {
        return getSpaceIdQuery(spaceToId(space), type, language);
    }

    private ContentQuery getSpaceIdQuery(Long spaceId, Template.Type type, String language) {
        ContentQuery query = getSpaceIdQuery(spaceId, type.toString());

        // SQL equality never matches NULL, so a null language needs IS NULL to find the rows saved
        // without one.
        if (language == null) {
            query.addCondition("AND LANGUAGE IS NULL");
        } else {
            query.addCondition("AND LANGUAGE = ?", language);
        }

        return query;
    }

    protected static String paramsToCacheKey(Space space, String type, String language) {
        // Extends the space-and-type key with ':' and the language part; for type WARNING and
        // language "de" the result is the base key for WARNING, then ':', then
        // languageToCacheKey("de").
        return paramsToCacheKey(space, type) + ':' + languageToCacheKey(language);
    }
}
