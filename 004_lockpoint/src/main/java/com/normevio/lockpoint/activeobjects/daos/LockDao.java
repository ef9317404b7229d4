/*
 * Keeps one lock row per attachment behind a cache keyed by the attachment id written as a decimal
 * string, and converts between LockModel objects and rows. Single-attachment reads go through
 * getRaw, which asks the cache; the loader from getCacheLoader queries the table by attachment id.
 * getInSpace and getAll query the database directly and bypass the cache. save and delete change
 * the table first and then remove the attachment's cache entry. A model that is not locked is
 * stored by deleting its row rather than writing one.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.normevio.lockpoint.TraceScope;
import com.normevio.lockpoint.Tracing;
import com.normevio.lockpoint.AbstractCachedDao;
import com.normevio.lockpoint.activeobjects.entities.LockEntity;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.AttachmentIdQuery;
import com.normevio.lockpoint.ConditionalQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class LockDao extends AbstractCachedDao<LockEntity> {

    /**
     * Passed to the AbstractCachedDao constructor as this DAO's cache entry limit.
     */
    private static final int MAX_LOCK_CACHE_ENTRIES = 10000;

    public LockDao() {
        super(MAX_LOCK_CACHE_ENTRIES);
    }

    /**
     * One shared placeholder instance. The loader returns it for attachments without a row, and
     * getRaw detects it by reference, not by equals.
     */
    private final LockEntity NULL_ENTITY = createNullEntity(LockEntity.class);

    @Override
    protected LockEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, LockEntity> getCacheLoader(ActiveObjects activeObjects) {
        return key -> {
            try (TraceScope scope = Tracing.begin("LockDao#cacheLoader")) {
                // A key that yields no attachment id returns the placeholder without running any
                // query.
                Long attachmentId = cacheKeyToAttachmentId(key);
                if (attachmentId == null) {
                    return NULL_ENTITY;
                }
                AttachmentIdQuery query = getAttachmentIdQuery(attachmentId);

                LockEntity entity = enforceUnique(activeObjects, activeObjects.find(LockEntity.class,
                        query.getSql(),
                        query.getParams()));
                // Returning the placeholder instead of null gives the cache a value for
                // attachments that have no lock row.
                return entity == null ? NULL_ENTITY : entity;
            }
        };
    }

    private LockEntity getRaw(ActiveObjects ao, long attachmentId) {
        try (TraceScope scope = Tracing.begin("LockDao#getRaw")) {
            LockEntity entity = getCache(ao).get(attachmentIdParamsToCacheKey(attachmentId));
            // Maps the placeholder back to null, so callers see either a real row or null.
            return entity == NULL_ENTITY ? null : entity;
        }
    }

    /**
     * Returns null when the attachment has no lock. Otherwise it wraps the cached entity in a new
     * LockModel on each call.
     */
    public LockModel get(ActiveObjects ao, long attachmentId) {
        LockEntity entity = getRaw(ao, attachmentId);
        if (entity != null) {
            return new LockModel(entity);
        }
        return null;
    }

    public List<LockModel> getInSpace(ActiveObjects ao, long spaceId) {
        try (TraceScope scope = Tracing.begin("LockDao#getInSpace")) {
            ConditionalQuery query = getSpaceIdQuery(spaceId);
            // Reads straight from the table, and nothing found here is added to the cache.
            LockEntity[] lockEntities = ao.find(LockEntity.class,
                    query.getSql(),
                    query.getParams());
            // Null slots are dropped before conversion, and no matches give an empty list.
            return Arrays.stream(lockEntities)
                    .filter(Objects::nonNull)
                    .map(LockModel::new)
                    .collect(Collectors.toList());
        }
    }

    public List<LockModel> getAll(ActiveObjects ao) {
        try  (TraceScope scope = Tracing.begin("LockDao#getAll")) {
            LockEntity[] lockEntities = ao.find(LockEntity.class);
            return Arrays.stream(lockEntities)
                    .filter(Objects::nonNull)
                    .map(LockModel::new)
                    .collect(Collectors.toList());
        }
    }

    public void save(ActiveObjects ao, LockModel model) {
        // Unlocking is a delete. For example, a model for attachment 7 with isLocked false removes
        // attachment 7's row and cache entry, and nothing is written.
        if (!model.isLocked()) {
            delete(ao, model.getAttachmentId());
            return;
        }
        try {
            // The cached lookup decides between updating the existing row and inserting a new one.
            LockEntity entity = getRaw(ao, model.getAttachmentId());
            if (entity != null) {
                entity.setAttachmentId(model.getAttachmentId());
                entity.setSpaceId(model.getSpaceId());
                entity.setOwner(model.getOwner());
                entity.setLockedDate(model.getLockedDate());
                entity.setLockedWithWebDav(model.isLockedWithWebDav());
                entity.setSentWarningEmail(model.isSentWarningEmail());
                entity.setNotifications(model.getNotifications());
                entity.save();
            } else {
                entity = ao.create(LockEntity.class,
                        new DBParam("ATTACHMENT_ID", model.getAttachmentId()),
                        new DBParam("SPACE_ID", model.getSpaceId()),
                        new DBParam("OWNER", model.getOwner()),
                        new DBParam("LOCKED_DATE", model.getLockedDate()),
                        new DBParam("LOCKED_WITH_WEB_DAV", model.isLockedWithWebDav()),
                        new DBParam("SENT_WARNING_EMAIL", model.isSentWarningEmail()),
                        new DBParam("NOTIFICATIONS", model.getNotifications())
                );
                entity.save();
            }
        } finally {
            // Placed in finally so the entry is dropped even when the write throws, and the next
            // read goes back to the table.
            invalidateCache(ao, model.getAttachmentId());
        }
    }

    public void delete(ActiveObjects ao, long attachmentId) {
        AttachmentIdQuery query = getAttachmentIdQuery(attachmentId);
        ao.deleteWithSQL(LockEntity.class, query.getSql(), query.getParams());
        // Invalidation comes after the delete, so a reload that starts after this point sees the
        // table without the row.
        invalidateCache(ao, attachmentId);
    }

    private void invalidateCache(ActiveObjects ao, long attachmentId) {
        getCache(ao).remove(attachmentIdParamsToCacheKey(attachmentId));
    }

    private String attachmentIdParamsToCacheKey(Long attachmentId) {
        // For example, attachment id 12345 becomes the key "12345". Callers pass primitive longs,
        // which are boxed into this parameter.
        return Long.toString(attachmentId.longValue());
    }

}
