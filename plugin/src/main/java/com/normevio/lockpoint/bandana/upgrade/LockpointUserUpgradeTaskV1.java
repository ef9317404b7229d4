/*
 * Plugin upgrade task, at build 1, that turns usernames stored by Lockpoint into user keys.
 * doUpgrade queues this object on BackgroundActionQueue. runAsync then takes a cluster lock and
 * processes each space in its own transaction. It calls CheckedOutAttachment.migrateUserKeys and
 * rewrites the space's checkout permission user list. Any name that LockpointUtil cannot resolve
 * is kept as it was.
 */
package com.normevio.lockpoint.bandana.upgrade;

import com.obrono.plugins.lockpoint.model.CheckoutPermissionsBandanaData;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.normevio.lockpoint.BackgroundAction;
import com.normevio.lockpoint.CheckedOutAttachment;
import com.normevio.lockpoint.ClusterLockHandle;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.background.BackgroundActionQueue;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.cluster.ClusterHelper;
import com.normevio.lockpoint.util.LockpointUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Serves both as the SAL upgrade task and as the background action that carries out the work.
 */
@Component
@ExportAsService
public class LockpointUserUpgradeTaskV1 implements PluginUpgradeTask, BackgroundAction {

    private static final Logger log = LoggerFactory.getLogger(LockpointUserUpgradeTaskV1.class);

    /**
     * Build 1 for plugin key com.obrono.plugins.lockpoint, below Lockpoint165UpgradeTaskV2's
     * build 2.
     */
    private static final int BUILD_NUMBER = 1;

    private SpaceManager spaceManager;
    private LockpointBandanaManager lockpointBandanaManager;
    private BackgroundActionQueue backgroundActionQueue;
    private TransactionTemplate transactionTemplate;
    private ClusterHelper clusterHelper;

    @Inject
    public LockpointUserUpgradeTaskV1(@ComponentImport SpaceManager spaceManager, LockpointBandanaManager lockpointBandanaManager,
                                      BackgroundActionQueue backgroundActionQueue, @ComponentImport TransactionTemplate transactionTemplate,
                                      ClusterHelper clusterHelper) {
        this.spaceManager = spaceManager;
        this.lockpointBandanaManager = lockpointBandanaManager;
        this.backgroundActionQueue = backgroundActionQueue;
        this.transactionTemplate = transactionTemplate;
        this.clusterHelper = clusterHelper;
    }

    @Override
    public int getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public String getShortDescription() {
        return "Migrates username property to userKey property";
    }

    /**
     * Reads the spacepermissions entry for the space, maps each username to a user key and writes
     * the whole list back under the same key.
     */
    private void migrateLockpointAdministratorsToUserKeys(final Space space)
    {
        CheckoutPermissionsBandanaData spaceData;
        if ((spaceData = lockpointBandanaManager.get(space, "com.obrono.plugins.lockpoint.spacepermissions", CheckoutPermissionsBandanaData.class)) != null) {
            // Writes back only when the user list is present and non-empty. A null or empty list
            // leaves the stored entry untouched.
            if (spaceData.getUsers() != null && spaceData.getUsers().size() > 0)
            {
                List<String> newUsersList = new ArrayList<>();
                for (String username : spaceData.getUsers()) {
                    String userKey;
                    // A name that cannot be resolved is kept unchanged, so no entry is dropped.
                    // For example, [a, b], where only a resolves to key K, becomes [K, b], a list
                    // that mixes keys and names.
                    if ((userKey = LockpointUtil.getStringKeyForUsername(username)) == null) {
                        log.error("Lockpoint could not migrate data for username " + username + " because that user could no longer be found");
                        newUsersList.add(username);
                    } else {
                        newUsersList.add(userKey);
                    }

                }
                spaceData.setUsers(newUsersList);
                // Passing CheckoutPermissionsBandanaData.class makes set store the object as
                // XStream XML, which get can decode with the same class.
                lockpointBandanaManager.set(space, "com.obrono.plugins.lockpoint.spacepermissions", CheckoutPermissionsBandanaData.class, spaceData);
            }
        }
    }

    @Override
    public Collection<Message> doUpgrade() {
        // Only queues the work. The empty set tells SAL there are no messages, and it does not
        // wait for runAsync to finish.
        backgroundActionQueue.queueTask(this);

        return Collections.emptySet();
    }

    @Override
    public void runAsync() {
        // The lock name includes this class's name, so no two nodes run this migration at the same
        // time. The finally block releases the lock even on failure.
        ClusterLockHandle lockHandle = clusterHelper.obtainClusterLock(this.getClass().getName() + ":upgradeUserKeys");
        try (ProfilingSpan upgradeSpan = Profiler.startNestedSpan("upgradeUserKeys"))
        {
            upgradeUserKeysSynchronized();
        } finally {
            lockHandle.release();
        }
    }

    private void upgradeUserKeysSynchronized()
    {
        // Loads every space into memory before the loop begins.
        List<Space> allSpaces = spaceManager.getAllSpaces();

        log.info("Begin upgrading Cenote Lockpoint usernames to user keys");

        int numSpaces = 0;
        for (final Space space : allSpaces) {
            numSpaces++;
            // Progress is logged at every 100th space.
            if (numSpaces % 100 == 0) log.debug("Processed {} spaces", numSpaces);

            // Both migrations for a space share one transaction. An exception escapes execute and
            // ends the loop, and the remaining spaces are not processed in this run.
            transactionTemplate.execute(() -> {
                // Runs before the administrators list is migrated, inside the same transaction.
                CheckedOutAttachment.migrateUserKeys(space);
                migrateLockpointAdministratorsToUserKeys(space);
                return null;
            });
        }

        log.info("Finished upgrading Cenote Lockpoint usernames to user keys");
    }

    @Override
    public String getPluginKey() {
        // The same key as Lockpoint165UpgradeTaskV2, so SAL orders the two tasks by build number,
        // running this one first.
        return "com.obrono.plugins.lockpoint";
    }
}
