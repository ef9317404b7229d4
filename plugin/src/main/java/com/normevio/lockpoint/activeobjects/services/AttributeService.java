package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.activeobjects.daos.AttributeDao;
import com.normevio.lockpoint.activeobjects.models.Attribute;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Stores the LOCKPOINT_ENABLED attribute per space. A null space stands for the global default.
 */
@Component
public class AttributeService
{
    private ActiveObjects activeObjects;
    private AttributeDao  attributeDao;

    @Inject
    public AttributeService(@ComponentImport ActiveObjects activeObjects, AttributeDao attributeDao)
    {
        this.activeObjects = activeObjects;
        this.attributeDao = attributeDao;
    }

    /**
     * Returns the enable state for the plugin in the passed space.
     *
     * @param space The space to fetch enable state for. If null, the global default is fetched.
     * @return The enable state for the plugin in the passed space, or null if no enable state is set.
     */
    public Boolean getLockpointEnabled(Space space)
    {
        Attribute attribute = attributeDao.get(activeObjects, space, Attribute.Type.LOCKPOINT_ENABLED);

        // No stored attribute returns null rather than false, so callers can tell "not set for
        // this space" apart from "disabled".
        if (attribute != null)
        {
            return attribute.getBoolValue();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the global enable state for the plugin.  If not specified elsewhere, the plugin defaults to enabled.
     *
     * @return true if enabled
     */
    public Boolean getLockpointEnabledDefault()
    {
        Attribute attribute = attributeDao.get(activeObjects, null, Attribute.Type.LOCKPOINT_ENABLED);

        if (attribute != null)
        {
            return attribute.getBoolValue();
        }
        else
        {
            // With nothing stored globally, the plugin counts as enabled.
            return true;
        }
    }

    /**
     * Sets the default (global) enable state for the plugin.
     */
    public void setLockpointEnabledDefault(boolean enabled)
    {
        setLockpointEnabled(null, enabled);
    }

    /**
     * Sets the enable state for the plugin
     *
     * @param space   The space to set enable state for. If null, the global default is set.
     * @param enabled Whether lockpoint is enabled or not. This maybe null, which causes the value to be forgotten
     */
    public void setLockpointEnabled(Space space, Boolean enabled)
    {
        // A null value deletes the stored attribute instead of saving it. Later reads then return
        // null for a space, or true for the global default.
        if (enabled == null)
        {
            attributeDao.delete(activeObjects, space, Attribute.Type.LOCKPOINT_ENABLED);
        }
        else
        {
            attributeDao.save(activeObjects, new Attribute(space, Attribute.Type.LOCKPOINT_ENABLED, enabled));
        }
    }
}
