package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.activeobjects.daos.AttributeDao;
import com.normevio.lockpoint.activeobjects.models.Attribute;
import com.normevio.lockpoint.activeobjects.models.Timeout;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * A timeout is two Attribute rows per space, warning and unlock. A null space is the global
 * default.
 */
@Component
public class TimeoutService
{
    private final ActiveObjects activeObjects;
    private final AttributeDao attributeDao;

    @Inject
    public TimeoutService(@ComponentImport ActiveObjects activeObjects, AttributeDao attributeDao)
    {
        this.activeObjects = activeObjects;
        this.attributeDao = attributeDao;
    }

    /**
     * Gets the Timeout for a Space.  Returns null if space has no special Timeout
     *
     * @param space the space to consult
     * @return null or the timeout for the space.
     */
    public Timeout get(Space space)
    {
        Attribute warning = attributeDao.get(activeObjects, space, Attribute.Type.WARNING_TIMEOUT);
        Attribute unlock = attributeDao.get(activeObjects, space, Attribute.Type.UNLOCK_TIMEOUT);

        // Both values must be stored. A space holding only one of them counts as having no timeout
        // of its own.
        if (warning != null && unlock != null)
        {
            return new Timeout(space, warning.getLongValue(), unlock.getLongValue());
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the global default timeout.
     * If none is stored, the returned timeout is hardcoded (24, 48)
     *
     * @return the global default timeout
     */
    public Timeout getDefault()
    {
        Timeout timeout = get(null);
        if (timeout == null)
        {
            // Built-in default: warning 24, unlock 48, so unlock is always twice the warning here.
            timeout = new Timeout(null, 24L, 48L);
        }
        return timeout;
    }

    public void set(Timeout timeout)
    {
        // Two separate saves. If only the first completes, get() treats the space as having no
        // timeout.
        attributeDao.save(activeObjects, new Attribute(timeout.getSpace(), Attribute.Type.WARNING_TIMEOUT, timeout.getWarningTimeout()));
        attributeDao.save(activeObjects, new Attribute(timeout.getSpace(), Attribute.Type.UNLOCK_TIMEOUT, timeout.getUnlockTimeout()));
    }

    public void remove(Space space)
    {
        // After both deletes, get() returns null for the space, and for the null space
        // getDefault() falls back to 24 and 48.
        attributeDao.delete(activeObjects, space, Attribute.Type.WARNING_TIMEOUT);
        attributeDao.delete(activeObjects, space, Attribute.Type.UNLOCK_TIMEOUT);
    }
}
