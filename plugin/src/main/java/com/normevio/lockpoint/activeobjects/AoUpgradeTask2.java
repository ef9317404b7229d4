/*
 * Upgrades the ActiveObjects model to version 2: when the stored model is older, it creates the
 * five entity tables and queues AoUpgradeAsyncTask2 to copy the Bandana data, so upgrade returns
 * without waiting for the copy. Any Throwable is logged and swallowed rather than passed to the
 * caller.
 */
package com.normevio.lockpoint.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.normevio.lockpoint.activeobjects.daos.ConfigDao;
import com.normevio.lockpoint.activeobjects.daos.LockDao;
import com.normevio.lockpoint.activeobjects.daos.PermissionDao;
import com.normevio.lockpoint.activeobjects.entities.AttrEntity;
import com.normevio.lockpoint.activeobjects.entities.ConfigEntity;
import com.normevio.lockpoint.activeobjects.entities.LockEntity;
import com.normevio.lockpoint.activeobjects.entities.PermissionEntity;
import com.normevio.lockpoint.activeobjects.entities.TemplateEntity;
import com.normevio.lockpoint.background.BackgroundActionQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoUpgradeTask2 implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(AoUpgradeTask2.class);
    /**
     * The version this task upgrades to; getModelVersion reports it and upgrade compares the
     * stored version against it.
     */
    public static final ModelVersion CURRENT_VERSION = ModelVersion.valueOf("2");

    private final LockDao lockDao;
    private final ConfigDao configDao;
    private final PermissionDao permissionDao;

    private final AoUpgradeAsyncTask2 upgradeTaskAsync;
    private final BackgroundActionQueue backgroundActionQueue;

    public AoUpgradeTask2(LockDao lockDao,
                          ConfigDao configDao,
                          PermissionDao permissionDao,
                          BackgroundActionQueue backgroundActionQueue,
                          AoUpgradeAsyncTask2 upgradeTaskAsync) {

        this.lockDao = lockDao;
        this.configDao = configDao;
        this.permissionDao = permissionDao;
        this.backgroundActionQueue = backgroundActionQueue;

        this.upgradeTaskAsync = upgradeTaskAsync;
    }

    @Override
    public ModelVersion getModelVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public void upgrade(final ModelVersion currentVersion, final ActiveObjects ao) {
        try {
            // A model already at version 2 or newer is left as is, so running the task again does
            // nothing.
            if(currentVersion.isOlderThan(CURRENT_VERSION)) {
                convertFromBandana(ao);
            }
        } catch (Throwable t) {
            log.error("Could not perform ActiveObjects upgrade", t);
        }
    }

    private void convertFromBandana(ActiveObjects ao) {
        log.info("Begin Bandana to ActiveObjects upgradeTask 2");

        // Create ActiveObjects entities
        ao.migrate(
                AttrEntity.class,
                TemplateEntity.class,
                LockEntity.class,
                ConfigEntity.class,
                PermissionEntity.class
        );

        log.info("Task 2 entities created; queueing background thread to perform upgrade");
        // Queued only after migrate has created the tables the async task writes to; the copy runs
        // whenever the queue runs it.
        backgroundActionQueue.queueTask(upgradeTaskAsync);

        // Caches are cleared now and again when the async task finishes.
        this.lockDao.resetCache();
        this.configDao.resetCache();
        this.permissionDao.resetCache();

        log.info("End Bandana to ActiveObjects upgradeTask 2");
    }
}
