/*
 * Reads and writes plugin-wide boolean settings, each stored through ConfigDao as a Config record
 * under a fixed string key. Each setter saves a new Config for its key. The getters for owner
 * display and smart locking write a default of true back to the store the first time the key is
 * missing. The Visio and Project getters fall back to true through getOrDefault without writing
 * anything.
 */
package com.normevio.lockpoint.activeobjects.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.activeobjects.daos.ConfigDao;
import com.normevio.lockpoint.activeobjects.models.Config;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfigService
{
    private final ActiveObjects activeObjects;
    private final ConfigDao configDao;

    @Inject
    public ConfigService(@ComponentImport ActiveObjects activeObjects, ConfigDao configDao)
    {
        this.activeObjects = activeObjects;
        this.configDao = configDao;
    }

    //-------------------------------------------------------------------------
    //
    // accessors for specific config values
    //
    //-------------------------------------------------------------------------

    public boolean getShowAttachmentOwners()
    {
        Config config = configDao.get(activeObjects, "showAttachmentOwners");

        // When no record exists, the default is persisted so that later reads find a stored value.
        if (config == null)
        {
            // default is true
            config = new Config("showAttachmentOwners", true);
            configDao.save(activeObjects, config);
        }

        return config.getValue();
    }

    public void setShowAttachmentOwners(boolean showAttachmentOwners)
    {
        configDao.save(activeObjects, new Config("showAttachmentOwners", showAttachmentOwners));
    }

    public boolean getSmartLocking()
    {
        // This key must match the literal used in setSmartLocking, or writes and reads would hit
        // different records.
        Config config = configDao.get(activeObjects, "smartLocking");

        if (config == null)
        {
            // Default is to be on.
            config = new Config("smartLocking", true);
            configDao.save(activeObjects, config);
        }

        return config.getValue();
    }

    public void setSmartLocking(boolean smartLocking)
    {
        configDao.save(activeObjects, new Config("smartLocking", smartLocking));
    }

    public boolean getEnableVisio()
    {
        return getOrDefault("enableVisio", true);
    }

    public void setEnableVisio(boolean enableVisio)
    {
        configDao.save(activeObjects, new Config("enableVisio", enableVisio));
    }

    public boolean getEnableProject()
    {
        return getOrDefault("enableProject", true);
    }

    public void setEnableProject(boolean enableProject)
    {
        configDao.save(activeObjects, new Config("enableProject", enableProject));
    }

    /**
     * Unlike the two getters above, a missing record is never saved here. The default therefore
     * lives only in the caller's argument, and changing it changes behaviour wherever no value has
     * been stored.
     */
    private boolean getOrDefault(String type, boolean defaultValue)
    {
        Config config = configDao.get(activeObjects, type);
        return config != null ? config.getValue() : defaultValue;
    }
}
