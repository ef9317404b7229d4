/*
 * Moves the remaining legacy Lockpoint data from Bandana into the ActiveObjects-backed services:
 * global preferences, per-space checkout permissions and current attachment checkouts. runAsync
 * waits three seconds and then calls migrateBandanaPermissionsAndLocks. That method first copies
 * four global flags through ConfigService. Then, for each space, it sets user and group
 * permissions and relocks every checked-out attachment through LockService. A space's permissions
 * and each attachment lock run in separate transactions with their own error handling, so a
 * failure in one is logged and the others continue. The lock, permission and config DAO caches are
 * reset at the end.
 */
package com.normevio.lockpoint.activeobjects;

import com.obrono.plugins.lockpoint.model.CheckoutPermissionsBandanaData;
import com.obrono.plugins.lockpoint.model.GlobalPluginData;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.BackgroundAction;
import com.normevio.lockpoint.AttachmentLockInfo;
import com.normevio.lockpoint.CheckedOutAttachment;
import com.normevio.lockpoint.activeobjects.daos.ConfigDao;
import com.normevio.lockpoint.activeobjects.daos.LockDao;
import com.normevio.lockpoint.activeobjects.daos.PermissionDao;
import com.normevio.lockpoint.activeobjects.services.ConfigService;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AoUpgradeAsyncTask2 implements BackgroundAction
{
    private static final Logger log = LoggerFactory.getLogger(AoUpgradeAsyncTask2.class);

    private final SpaceManager spaceManager;
    private final TransactionTemplate transactionTemplate;
    private final LockpointBandanaManager bandanaManager;
    private final ConfigService configService;
    private final ConfigDao configDao;
    private final LockService lockService;
    private final LockDao lockDao;
    private final PermissionService permissionService;
    private final PermissionDao permissionDao;

    @Inject
    public AoUpgradeAsyncTask2(@ComponentImport final SpaceManager spaceManager,
                               @ComponentImport final TransactionTemplate transactionTemplate,
                               final LockpointBandanaManager bandanaManager,
                               final ConfigService configService,
                               final ConfigDao configDao,
                               final LockService lockService,
                               final LockDao lockDao,
                               final PermissionService permissionService,
                               final PermissionDao permissionDao,
                               final ActiveObjects objects)
    {
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.bandanaManager = bandanaManager;
        this.configService = configService;
        this.configDao = configDao;
        this.lockService = lockService;
        this.lockDao = lockDao;
        this.permissionService = permissionService;
        this.permissionDao = permissionDao;
    }

    /**
     * An interrupted wait only ends early; the migration still starts.
     */
    @Override
    public void runAsync()
    {
        try
        {
            // Wait a moment before starting the migration
            Thread.sleep(3000);
        }
        catch (InterruptedException ignored)
        {
            //noinspection ResultOfMethodCallIgnored
            Thread.interrupted();
        }

        migrateBandanaPermissionsAndLocks();
    }

    private void migrateBandanaPermissionsAndLocks()
    {
        log.info("Begin Task 2 Lockpoint Bandana to ActiveObjects migration");

        // Config
        transactionTemplate.execute(() ->
        {
            // Migrate preferences
            GlobalPluginData defaults = bandanaManager.get(null, "com.obrono.plugins.lockpoint.GlobalPluginData", GlobalPluginData.class);
            // Without stored GlobalPluginData no ConfigService setter is called.
            if (defaults != null)
            {
                configService.setShowAttachmentOwners(defaults.getShowAttachmentOwners());
                configService.setEnableVisio(defaults.getEnableVisioDocuments());
                configService.setEnableProject(defaults.getEnableProjectDocuments());
                // The legacy PermitUploadWithoutLock value becomes the smart-locking setting.
                configService.setSmartLocking(defaults.getPermitUploadWithoutLock());
            }
            // execute needs a value from the callback; this 0 is ignored.
            return 0;
        });

        log.debug("Fetching all spaces");
        // The space list is loaded inside a transaction, and each space below then opens its own
        // transactions.
        List<Space> spaces = transactionTemplate.execute(spaceManager::getAllSpaces);
        int ix = 0;
        final int spaceCount = spaces.size();
        for (Space eachSpace : spaces)
        {
            // ix counts from 1 in the log, so the second of five spaces logs (2/5).
            log.debug("Task 2: Performing one-time Lockpoint ActiveObjects data migration for space {} ({}/{})", eachSpace.getKey(), ++ix, spaceCount);
            // Throwable is caught per space, so a permission failure is logged and that space's
            // locks are still migrated.
            try
            {
                // Permissions
                transactionTemplate.execute(() ->
                {
                    // Get permissions for the space
                    CheckoutPermissionsBandanaData spacePermissions = bandanaManager.get(eachSpace, "com.obrono.plugins.lockpoint.spacepermissions", CheckoutPermissionsBandanaData.class);

                    // A space with no legacy permission entry gets no setPermissionsForSpace call
                    // at all.
                    if (spacePermissions == null)
                        return 0; // Return early if there is no data

                    // Migrate users
                    Collection<String> users = spacePermissions.getUsers();
                    if (users != null)
                    {
                        // Users and groups are written as separate calls under the "user" and
                        // "group" kinds. A null collection skips its kind, while an empty one
                        // still calls setPermissionsForSpace with an empty list.
                        permissionService.setPermissionsForSpace(eachSpace, "user", new ArrayList<>(users));
                        log.debug("Migrated Lockpoint user permission data for space {}", eachSpace.getKey());
                    }

                    // Migrate groups
                    Collection<String> groups = spacePermissions.getGroups();
                    if (groups != null)
                    {
                        permissionService.setPermissionsForSpace(eachSpace, "group", new ArrayList<>(groups));
                        log.debug("Migrated Lockpoint group permission data for space {}", eachSpace.getKey());
                    }
                    return 0;
                });
            }
            catch (Throwable t)
            {
                log.error("Error converting permission data for space " + eachSpace.getKey(), t);
            }

            // The checked-out attachments for the space are read in a transaction of their own; an
            // exception here is not caught in this method.
            List<CheckedOutAttachment> checkedOutAttachments = transactionTemplate.execute(() ->
                    CheckedOutAttachment.getCheckedOutAttachments(eachSpace));
            if (checkedOutAttachments.size() > 0)
                log.debug("Migrating {} attachments for space {}", checkedOutAttachments.size(), eachSpace.getKey());

            // Each attachment gets its own transaction. Because the try sits inside the callback,
            // a failing lock is logged and the callback still returns 0 normally.
            for (CheckedOutAttachment eachCheckedOutAttachment : checkedOutAttachments)
            {
                transactionTemplate.execute(() ->
                {
                    try
                    {
                        Attachment attachment = eachCheckedOutAttachment.getAttachment();
                        log.debug("Migrating lock for attachmentID {}", attachment.getId());
                        // lock is called on the info from getLock with the legacy username, the
                        // WebDAV flag and the checkout date converted by Date.getTime to epoch
                        // milliseconds.
                        final AttachmentLockInfo attachmentLockInfo = lockService.getLock(attachment);
                        lockService.lock(attachmentLockInfo,
                                eachCheckedOutAttachment.getCheckedOutUsername(),
                                eachCheckedOutAttachment.isCheckedOutWebDav(),
                                eachCheckedOutAttachment.getCheckedOutDate().getTime());
                    }
                    catch (Throwable t)
                    {
                        // Logged at warn rather than error, and the loop goes on to the next
                        // attachment.
                        log.warn("Could not migrate legacy Lockpoint data for " + eachCheckedOutAttachment.getAttachment(), t);
                    }
                    return 0;
                });
            }
        }

        // Cleared after all spaces, so later reads go back to the store instead of relying on
        // state cached before the migration.
        lockDao.resetCache();
        permissionDao.resetCache();
        configDao.resetCache();

        log.info("End Task 2 Lockpoint Bandana to ActiveObjects migration");
    }
}
