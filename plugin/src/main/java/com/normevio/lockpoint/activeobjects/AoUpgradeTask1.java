/*
 * Upgrades the Lockpoint ActiveObjects schema to model version 1. When upgrade runs on a store
 * still at version 0, convertFromBandana creates the attribute and template tables synchronously,
 * queues AoUpgradeAsyncTask1 to copy the Bandana data, and resets both DAO caches. At any other
 * version, upgrade does nothing.
 */
package com.normevio.lockpoint.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.normevio.lockpoint.activeobjects.daos.AttributeDao;
import com.normevio.lockpoint.activeobjects.daos.TemplateDao;
import com.normevio.lockpoint.activeobjects.entities.AttrEntity;
import com.normevio.lockpoint.activeobjects.entities.TemplateEntity;
import com.normevio.lockpoint.background.BackgroundActionQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoUpgradeTask1 implements ActiveObjectsUpgradeTask
{
    private static final Logger log = LoggerFactory.getLogger(AoUpgradeTask1.class);

    // Model version when no ActiveObjects data has been installed yet
    public static final ModelVersion NOT_INSTALLED = ModelVersion.valueOf("0");

    /**
     * Returned by getModelVersion as the version this task upgrades to.
     */
    public static final ModelVersion CURRENT_VERSION = ModelVersion.valueOf("1");

    private TemplateDao templateDao;
    private AttributeDao attributeDao;
    private BackgroundActionQueue backgroundActionQueue;
    private AoUpgradeAsyncTask1 upgradeTaskAsync;

    public AoUpgradeTask1(final TemplateDao templateDao,
                          final AttributeDao attributeDao,
                          final BackgroundActionQueue backgroundActionQueue,
                          final AoUpgradeAsyncTask1 upgradeTaskAsync)
    {
        this.templateDao = templateDao;
        this.attributeDao = attributeDao;
        this.backgroundActionQueue = backgroundActionQueue;
        this.upgradeTaskAsync = upgradeTaskAsync;
    }

    @Override
    public ModelVersion getModelVersion()
    {
        return CURRENT_VERSION;
    }

    @Override
    public void upgrade(final ModelVersion currentVersion, final ActiveObjects ao)
    {
        // Any Throwable from the conversion is logged and not rethrown, so upgrade returns
        // normally.
        try
        {
            // Only a store at version 0 is converted; one at any other version is left as is.
            if (currentVersion.isSame(NOT_INSTALLED))
            {
                convertFromBandana(ao);
            }
        }
        catch (Throwable e)
        {
            log.error("Could not perform ActiveObjects upgrade", e);
        }
    }

    // Create tables, syncronous
    private void convertFromBandana(final ActiveObjects objects)
    {
        log.info("Begin Bandana to ActiveObjects upgradeTask 1");

        // AO entities
        objects.migrate(AttrEntity.class, TemplateEntity.class);

        // Asynchronous processing to trigger migrations
        log.info("Task 1 entities created; queueing background thread to perform upgrade");
        // Queued only after migrate, so the background copy writes into tables that now exist; the
        // copy runs when the queue runs the action.
        backgroundActionQueue.queueTask(upgradeTaskAsync);

        // Reset cached data
        templateDao.resetCache();
        // AoUpgradeAsyncTask1 resets these same two caches again after its copy.
        attributeDao.resetCache();

        log.info("End Bandana to ActiveObjects upgradeTask 1");
    }
}
