/*
 * Copies legacy Bandana-stored plugin data into the ActiveObjects-backed services in one
 * background run. runAsync waits three seconds, then migrateData moves the global settings, then
 * for each space its user and group checkout permissions and its legacy attachment locks, and
 * finally clears the lock, permission and config DAO caches. Each unit of work runs in its own
 * transaction. A failure in one space's permissions or in one lock is logged and the loop carries
 * on, while failures in the config step, the space fetch or a space's lock lookup propagate out of
 * migrateData.
 */
package com.normevio.lockpoint.activeobjects;

import com.obrono.plugins.lockpoint.model.CheckoutPermissionsBandanaData;
import com.obrono.plugins.lockpoint.model.GlobalPluginData;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.activeobjects.daos.ConfigDao;
import com.normevio.lockpoint.activeobjects.daos.LockDao;
import com.normevio.lockpoint.activeobjects.daos.PermissionDao;
import com.normevio.lockpoint.activeobjects.services.ConfigService;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.LegacyLockData;
import com.normevio.lockpoint.AsyncTask;
import com.normevio.lockpoint.AttachmentLock;
import com.normevio.lockpoint.services.LockpointSpaceService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AoUpgradeAsyncTask2 implements AsyncTask {
    private static final Logger log = LoggerFactory.getLogger(AoUpgradeAsyncTask2.class);

    // Constant for bandana related to Lockpoint
    private static final String BANDANA_KEY_DATA = "com.obrono.plugins.lockpoint.GlobalPluginData";
    /**
     * Read once per space, while BANDANA_KEY_DATA is read once with no space.
     */
    private static final String BANDANA_KEY_PERMS = "com.obrono.plugins.lockpoint.spacepermissions";

    private final LockpointSpaceService spaceService;
    private final TransactionTemplate transactionTemplate;
    private final LockpointBandanaManager bandanaManager;

    private final ConfigService configService;
    private final ConfigDao configDao;

    private final LockService lockService;
    private final LockDao lockDao;

    private final PermissionService permissionService;
    private final PermissionDao permissionDao;

    private final ActiveObjects activeObjects;


    @Inject
    public AoUpgradeAsyncTask2(LockpointSpaceService spaceService,
                               @ComponentImport TransactionTemplate transactionTemplate,
                               LockpointBandanaManager bandanaManager,
                               ConfigService configService,
                               ConfigDao configDao,
                               LockService lockService,
                               LockDao lockDao,
                               PermissionService permissionService,
                               PermissionDao permissionDao,
                               ActiveObjects activeObjects) {

        this.spaceService = spaceService;
        this.transactionTemplate = transactionTemplate;
        this.bandanaManager = bandanaManager;
        this.configService = configService;
        this.configDao = configDao;
        this.lockService = lockService;
        this.lockDao = lockDao;
        this.permissionService = permissionService;
        this.permissionDao = permissionDao;
        this.activeObjects = activeObjects;
    }

    @Override
    public void runAsync() {
        try {
            // An interrupt ends the wait early; Thread.interrupted() then clears the flag, so
            // migrateData still runs with the thread not marked interrupted.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.interrupted();
        }

        migrateData();
    }

    private void migrateData() {
        log.info("Begin Task 2 Lockpoint Bandana to ActiveObjects migration");

        transactionTemplate.execute(() -> {

            // Called with a null space, unlike the per-space permission reads below.
            GlobalPluginData globalPluginData = bandanaManager.get(null, BANDANA_KEY_DATA, GlobalPluginData.class);
            // guard against a missing entry
            if(globalPluginData != null) {
                configService.setShowAttachmentOwners(globalPluginData.getShowAttachmentOwners());
                // The legacy permit-upload-without-lock flag becomes the smart-locking setting.
                configService.setSmartLocking(globalPluginData.getPermitUploadWithoutLock());
            }
            return 0;
        });

        log.debug("Fetching all spaces");
        // Spaces are fetched in one transaction, and each space's permissions and each of its
        // locks then get their own, so no single transaction spans the whole run.
        List<Space> spaceList = transactionTemplate.execute(spaceService::getAllSpaces);
        int i = 0;
        int total = spaceList.size();
        for (Space space : spaceList) {
            // The pre-increment makes the counter one-based, e.g. the third of 40 spaces logs
            // (3/40).
            log.debug("Task 2: Performing one-time Lockpoint ActiveObjects data migration for space {} ({}/{})",
                    space.getKey(), ++i, total);

            try {
                transactionTemplate.execute(() -> {
                    // Permissions (space level)
                    CheckoutPermissionsBandanaData cpbd =
                            bandanaManager.get(space, BANDANA_KEY_PERMS, CheckoutPermissionsBandanaData.class);

                    // With no stored permissions nothing is written for this space, but its locks
                    // are still processed below.
                    if (cpbd == null) {
                        return 0;
                    }

                    Collection<String> users = cpbd.getUsers();
                    if (users != null) {
                        // Users and groups are written separately, each only when its collection
                        // is non-null, and each is copied into a new list first.
                        permissionService.setPermissionsForSpace(
                                space,
                                "user",
                                new ArrayList<>(users)
                        );
                        log.debug("Migrated Lockpoint user permission data for space {}", space.getKey());
                    }

                    Collection<String> groups = cpbd.getGroups();
                    if (groups != null) {
                        permissionService.setPermissionsForSpace(
                                space,
                                "group",
                                new ArrayList<>(groups)
                        );
                        log.debug("Migrated Lockpoint group permission data for space {}", space.getKey());
                    }
                    return 0;
                });
            } catch (Throwable t) {
                // Continue to next space on failure
                log.error("Error converting permission data for space " + space.getKey(), t);
            }

            // Locks (Legacy LockData -> AttachmentLock)
            List<LegacyLockData> legacyLocks = transactionTemplate.execute(() -> LegacyLockData.findBySpace(space));

            // The count is logged only for spaces that have legacy locks.
            if (legacyLocks.size() > 0) {
                log.debug("Migrating {} attachments for space {}", legacyLocks.size(), space.getKey());
            }

            for (LegacyLockData legacyLockData : legacyLocks) {
                // One transaction per lock; the Throwable is caught inside the callback, so
                // execute returns normally and the next lock is still tried.
                transactionTemplate.execute(() -> {
                    try {
                        Attachment attachment = legacyLockData.getAttachment();
                        log.debug("Migrating lock for attachmentID {}", attachment.getId());

                        AttachmentLock newLock = lockService.getLock(attachment);
                        // The legacy owner, comment and lock time, as epoch milliseconds from
                        // getLockDate, are applied to the lock returned for the attachment.
                        lockService.lock(newLock, legacyLockData.getOwner(), legacyLockData.getComment(),
                                legacyLockData.getLockDate().getTime());

                    } catch (Throwable t) {
                        log.warn("Could not migrate legacy Lockpoint data for " + legacyLockData.getAttachment(), t);
                    }
                    return 0;
                });
            }
        }

        // Cleared only after every space is done, so entries cached before or during the copy are
        // dropped.
        this.lockDao.resetCache();
        this.permissionDao.resetCache();
        this.configDao.resetCache();

        log.info("End Task 2 Lockpoint Bandana to ActiveObjects migration");
    }
}
