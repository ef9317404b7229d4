/*
 * Stores one lock row per attachment and keeps a bounded cache, of up to 10000 entries, keyed by
 * the attachment id as a string. The cache loader queries by attachment id and stores a sentinel
 * entity when no row exists, so a miss is cached like a hit; getRaw turns the sentinel back into
 * null. Every write ends by removing the cache entry so the next read reloads from the database.
 * Space-wide and full listings skip the cache and query the table directly.
 */
package com.normevio.lockpoint.activeobjects.daos;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
import com.normevio.lockpoint.AbstractEntityCache;
import com.normevio.lockpoint.AttachmentIdQuery;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.SpaceIdQuery;
import com.normevio.lockpoint.activeobjects.entities.LockEntity;
import com.normevio.lockpoint.activeobjects.models.LockModel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class LockDao extends AbstractEntityCache<LockEntity> {
    private final static int MAX_LOCK_CACHE_ENTRIES = 10000;
    /**
     * Marks the absence of a lock row, so the loader always has a value to return and an absence
     * stays cached.
     */
    private final LockEntity NULL_ENTITY = createNullEntity(LockEntity.class);

    public LockDao() {
        super(MAX_LOCK_CACHE_ENTRIES);
    }

    @Override
    protected LockEntity getNullEntity() {
        return NULL_ENTITY;
    }

    @Override
    public CacheLoader<String, LockEntity> getCacheLoader(ActiveObjects activeObjects) {
        return (key) -> {
            try (ProfilingSpan cacheLoader = Profiler.startNestedSpan("LockDao#cacheLoader")) {
                Long id;
                // A key that gives no attachment id is treated as having no lock.
                if ((id = cacheKeyToAttachmentId(key)) == null) return NULL_ENTITY;
                AttachmentIdQuery q = getAttachmentIdQuery(id);
                LockEntity entity;
                // The found rows pass through enforceUnique, and a null result is stored as the
                // sentinel.
                return (entity = enforceUnique(activeObjects, activeObjects.find(LockEntity.class, q.getWhere(), q.getParams()))) == null ? NULL_ENTITY : entity;
            }
        };
    }

    private LockEntity getRaw(ActiveObjects activeObjects, long attachmentId) {
        try (ProfilingSpan getRaw = Profiler.startNestedSpan("LockDao#getRaw")) {
            LockEntity entity;
            // The sentinel is compared by identity and returned as null, so callers never receive
            // it.
            return (entity = getCache(activeObjects).get(attachmentIdParamsToCacheKey(attachmentId))) == NULL_ENTITY ? null : entity;
        }
    }

    public LockModel get(ActiveObjects activeObjects, long attachmentId) {
        LockEntity raw;
        if ((raw = getRaw(activeObjects, attachmentId)) != null) {
            return new LockModel(raw);
        } else {
            return null;
        }
    }

    public List<LockModel> getInSpace(ActiveObjects activeObjects, long spaceId) {
        try (ProfilingSpan getLocksInSpace = Profiler.startNestedSpan("LockDao#getInSpace")) {
            SpaceIdQuery q = getSpaceIdQuery(spaceId);
            // Reads go straight to the database, and null elements are dropped before wrapping.
            return Arrays.stream(activeObjects.find(LockEntity.class, q.getWhere(), q.getParams()))
                    .filter(Objects::nonNull)
                    .map(LockModel::new)
                    .collect(Collectors.toList());
        }
    }

    public List<LockModel> getAll(ActiveObjects activeObjects) {
        try (ProfilingSpan getAllLocks = Profiler.startNestedSpan("LockDao#getAll")) {
            return Arrays.stream(activeObjects.find(LockEntity.class))
                    .filter(Objects::nonNull)
                    .map(LockModel::new)
                    .collect(Collectors.toList());
        }
    }


    public void save(ActiveObjects activeObjects, LockModel model) {
        // An unlocked model is persisted as having no row, so a later get for this attachment
        // returns null.
        if (!model.isLocked()) {
            delete(activeObjects, model.getAttachmentId());
            return;
        }

        LockEntity raw;
        try {
            // An existing cached row is updated in place; otherwise a new row is created with
            // every column set.
            if ((raw = getRaw(activeObjects, model.getAttachmentId())) != null) {
                // A lock row already exists for this attachment, update it in place
                raw.setAttachmentId(model.getAttachmentId());
                raw.setSpaceId(model.getSpaceId());
                raw.setOwner(model.getOwner());
                raw.setLockedDate(model.getLockedDate());
                raw.setLockedWithWebDav(model.isLockedWithWebDav());
                raw.setSentWarningEmail(model.isSentWarningEmail());
                raw.setNotifications(model.getNotifications());
                raw.save();
            } else {
                // No lock row yet for this attachment, create one
                raw = activeObjects.create(LockEntity.class, new DBParam("ATTACHMENT_ID", model.getAttachmentId()),
                        new DBParam("SPACE_ID", model.getSpaceId()),
                        new DBParam("OWNER", model.getOwner()),
                        new DBParam("LOCKED_DATE", model.getLockedDate()),
                        new DBParam("LOCKED_WITH_WEB_DAV", model.isLockedWithWebDav()),
                        new DBParam("SENT_WARNING_EMAIL", model.isSentWarningEmail()),
                        new DBParam("NOTIFICATIONS", model.getNotifications()));
                raw.save();
            }
        } finally {
            // Runs even when the write throws. For example, a get on attachment 42 before any lock
            // caches the sentinel under "42"; without this removal, get(42) would keep returning
            // null after the row is created.
            invalidateCache(activeObjects, model.getAttachmentId());
        }
    }

    public void delete(ActiveObjects activeObjects, long attachmentId) {
        AttachmentIdQuery q = getAttachmentIdQuery(attachmentId);
        activeObjects.deleteWithSQL(LockEntity.class, q.getWhere(), q.getParams());
        // Drops the cached entity or sentinel so the next read sees the deletion.
        invalidateCache(activeObjects, attachmentId);
    }

    private void invalidateCache(ActiveObjects activeObjects, long attachmentId) {
        getCache(activeObjects).remove(attachmentIdParamsToCacheKey(attachmentId));
    }

    private String attachmentIdParamsToCacheKey(Long attachmentId) {
        // The key is the decimal id, so 42 becomes "42". It has to agree with the parsing done by
        // cacheKeyToAttachmentId, or the loader treats the key as having no lock.
        return Long.toString(attachmentId);
    }
}
