/*
 * Reads and writes a space's warning and unlock timeouts, stored as two separate attributes
 * through AttributeDao. A null space addresses the global default pair, and getDefault falls back
 * to 24 and 48 when that pair is not stored.
 */
package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.activeobjects.daos.AttributeDao;
import com.normevio.lockpoint.activeobjects.models.Attribute;
import com.normevio.lockpoint.activeobjects.models.Timeout;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class TimeoutService {

    private ActiveObjects activeObjects;
    private AttributeDao attributeDao;

    @Inject
    public TimeoutService(@ComponentImport ActiveObjects activeObjects,
                          AttributeDao attributeDao) {

        this.activeObjects = activeObjects;
        this.attributeDao = attributeDao;
    }

    public Timeout get(Space space) {
        Attribute wT = attributeDao.get(activeObjects, space, Attribute.Type.WARNING_TIMEOUT);
        Attribute uT = attributeDao.get(activeObjects, space, Attribute.Type.UNLOCK_TIMEOUT);

        // Both attributes must be present, so a space with only one of them stored gives null
        // rather than a partial timeout.
        if (wT != null && uT != null) {
            return new Timeout(space, wT.getLongValue(), uT.getLongValue());
        } else {
            return null;
        }
    }

    public Timeout getDefault() {
        // A null space looks up the global pair.
        Timeout t = get(null);
        if (t == null) {
            return new Timeout(null, 24L, 48L);
        }

        return t;
    }

    /**
     * Each value is saved as its own attribute under the timeout's space, so a timeout with a null
     * space replaces the pair that getDefault reads.
     */
    public void set(Timeout timeout) {
        attributeDao.save(activeObjects, new Attribute(timeout.getSpace(),
                Attribute.Type.WARNING_TIMEOUT, Long.valueOf(timeout.getWarningTimeout())));
        attributeDao.save(activeObjects, new Attribute(timeout.getSpace(),
                Attribute.Type.UNLOCK_TIMEOUT, Long.valueOf(timeout.getUnlockTimeout())));
    }

    public void remove(Space space) {
        // With both attributes removed, get returns null for this space.
        attributeDao.delete(activeObjects, space, Attribute.Type.WARNING_TIMEOUT);
        attributeDao.delete(activeObjects, space, Attribute.Type.UNLOCK_TIMEOUT);
    }
}
