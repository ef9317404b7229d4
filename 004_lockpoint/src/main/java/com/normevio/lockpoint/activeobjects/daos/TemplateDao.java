/*
 * Stores message templates, one row per space, template type and language, behind a cache whose
 * key joins those three values. get and save read through getRaw, which asks the cache and treats
 * the shared placeholder entity as no row. On a miss, the loader parses the key back into its
 * parts and rebuilds the query. save updates or inserts, and delete removes rows by the same
 * space, type and language condition; both then remove the cache entry. Language may be null, in
 * which case it is matched with IS NULL in SQL.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.AbstractCachedDao;
import com.normevio.lockpoint.activeobjects.entities.TemplateEntity;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.ConditionalQuery;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class TemplateDao extends AbstractCachedDao<TemplateEntity> {

    private final TemplateEntity NULL_ENTITY = createNullEntity(TemplateEntity.class);

    @Override
    protected TemplateEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, TemplateEntity> getCacheLoader(ActiveObjects activeObjects) {
        // A type part of the key that names no Template.Type constant makes valueOf throw
        // IllegalArgumentException.
        return key -> {
            ConditionalQuery query = getSpaceIdQuery(
                    cacheKeyToSpaceId(key),
                    Template.Type.valueOf(cacheKeyToType(key)),
                    cacheKeyToLanguage(key));
            TemplateEntity entity = enforceUnique(activeObjects, activeObjects.find(TemplateEntity.class,
                    query.getSql(),
                    query.getParams()));
            // A missing row becomes the placeholder, so the cache holds a value for combinations
            // that were never saved.
            if (entity == null) {
                return NULL_ENTITY;
            }
            return entity;
        };
    }

    private TemplateEntity getRaw(ActiveObjects ao, Space space, Template.Type type, String language) {
        // The type enters the key as its toString text, and the loader reads it back with
        // Template.Type.valueOf, so the two must agree.
        TemplateEntity entity = getCache(ao).get(paramsToCacheKey(space, type.toString(), language));
        if (entity == NULL_ENTITY) {
            return null;
        }
        return entity;
    }

    public Template get(ActiveObjects ao, Space space, Template.Type type, String language) {
        TemplateEntity entity = getRaw(ao, space, type, language);
        if (entity == null) {
            return null;
        }
        // Format and type are stored as strings and converted with Enum.valueOf; a stored value
        // that is not a constant name throws IllegalArgumentException. The Space comes from the
        // caller, not from the row.
        return new Template(space,
                Enum.valueOf(Template.Format.class, entity.getFormat()),
                Enum.valueOf(Template.Type.class, entity.getType()),
                entity.getLanguage(),
                entity.getSubject(),
                entity.getBody());
    }

    public void save(ActiveObjects ao, Template model) {
        try {
            // The update branch changes only format, subject and body, because space, type and
            // language are what located the row.
            TemplateEntity entity = getRaw(ao, model.getSpace(), model.getType(), model.getLanguage());
            if (entity != null) {
                entity.setFormat(model.getFormat().toString());
                entity.setSubject(model.getSubject());
                entity.setBody(model.getBody());
                entity.save();
            } else {
                entity = ao.create(TemplateEntity.class,
                        new DBParam("SPACE_ID", spaceToId(model.getSpace())),
                        new DBParam("FORMAT", model.getFormat().toString()),
                        new DBParam("TYPE", model.getType().toString()),
                        new DBParam("LANGUAGE", model.getLanguage()),
                        new DBParam("SUBJECT", model.getSubject()),
                        new DBParam("BODY", model.getBody())
                );
                entity.save();
            }
        } finally {
            // Placed in finally so the entry is dropped even if the write throws.
            invalidateCache(ao, model.getSpace(), model.getType(), model.getLanguage());
        }
    }

    public void delete(ActiveObjects ao, Space space, Template.Type type, String language){
        ConditionalQuery query = getSpaceIdQuery(space, type, language);
         ao.deleteWithSQL(TemplateEntity.class, query.getSql(), query.getParams());
         invalidateCache(ao, space, type, language);
    }

    private void invalidateCache(ActiveObjects ao, Space space, Template.Type type, String language) {
        getCache(ao).remove(paramsToCacheKey(space, type.toString(), language));
    }

    private ConditionalQuery getSpaceIdQuery(Space space, Template.Type type, String language) {
        return getSpaceIdQuery(spaceToId(space), type, language);
    }

    private ConditionalQuery getSpaceIdQuery(Long spaceId, Template.Type type, String language) {
        // Starts from the inherited space id and type condition and appends a language clause.
        ConditionalQuery query = getSpaceIdQuery(spaceId, type.toString());
        String langCondition;
        Object[] langParams;

        // In SQL, "LANGUAGE = ?" bound to null matches no row, so a null language needs IS NULL
        // with no parameter. For example, language "de" adds "AND LANGUAGE = ?" with params
        // {"de"}.
        if (language == null) {
            langCondition = "AND LANGUAGE IS NULL";
            langParams = new Object[0];
        } else {
            langCondition = "AND LANGUAGE = ?";
            langParams = new Object[] { language };
        }

        query.addCondition(langCondition, langParams);

        return query;
    }

    /**
     * Extends the inherited space-and-type key with ":" and the language's key form. The same
     * space and type in two languages therefore get separate entries.
     */
    protected static String paramsToCacheKey(Space space, String type, String language) {
        return paramsToCacheKey(space, type) + ":" + languageToCacheKey(language);
    }

}
