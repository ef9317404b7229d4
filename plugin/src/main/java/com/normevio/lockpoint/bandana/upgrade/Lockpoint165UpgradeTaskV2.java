/*
 * Plugin upgrade task, at build 2, that migrates per-space email reminder settings out of the
 * EmailReminderScheme Bandana key. doUpgrade only queues this object on BackgroundActionQueue. The
 * work happens later in runAsync, under a cluster lock, with a separate transaction for each
 * space. For each template whose useSystemDefault flag is off, it writes hours and text through
 * LegacySpaceAttributesManager, then removes the Bandana entry.
 */
package com.normevio.lockpoint.bandana.upgrade;

import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import com.obrono.plugins.lockpoint.model.EmailTemplateBandanaData;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.normevio.lockpoint.BackgroundAction;
import com.normevio.lockpoint.ClusterLockHandle;
import com.normevio.lockpoint.ProfilingSpan;
import com.normevio.lockpoint.Profiler;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.background.BackgroundActionQueue;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.cluster.ClusterHelper;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.settings.LegacySpaceAttributesManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Serves both as the SAL upgrade task and as the background action it queues.
 */
@Component
@ExportAsService
public class Lockpoint165UpgradeTaskV2 implements PluginUpgradeTask, BackgroundAction {

    private static final Logger log = LoggerFactory.getLogger(Lockpoint165UpgradeTaskV2.class);

    /**
     * SAL runs this task when its build number is above the one recorded for the plugin key
     * returned by getPluginKey. That puts it after LockpointUserUpgradeTaskV1, which is build 1.
     */
    private static final int BUILD_NUMBER = 2;

    private ClusterHelper clusterHelper;
    private TransactionTemplate transactionTemplate;
    private SpaceManager spaceManager;
    private LockpointBandanaManager bandanaManager;
    private LegacySpaceAttributesManager legacySpaceAttributesManager;
    private BackgroundActionQueue backgroundActionQueue;

    @Inject
    public Lockpoint165UpgradeTaskV2(ClusterHelper clusterHelper, @ComponentImport TransactionTemplate transactionTemplate,
                                     @ComponentImport SpaceManager spaceManager, LockpointBandanaManager bandanaManager,
                                     LegacySpaceAttributesManager legacySpaceAttributesManager, BackgroundActionQueue backgroundActionQueue) {
        this.clusterHelper = clusterHelper;
        this.transactionTemplate = transactionTemplate;
        this.spaceManager = spaceManager;
        this.bandanaManager = bandanaManager;
        this.legacySpaceAttributesManager = legacySpaceAttributesManager;
        this.backgroundActionQueue = backgroundActionQueue;
    }

    @Override
    public int getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public String getShortDescription() {
        return "Migrates Lockpoint <=1.6.5 data";
    }

    @Override
    public String getPluginKey() {
        // Must be the same key as LockpointUserUpgradeTaskV1's, so that both tasks share one
        // build-number sequence.
        return "com.obrono.plugins.lockpoint";
    }

    @Override
    public Collection<Message> doUpgrade() {
        // Returns straight away with no messages, so SAL treats the upgrade as finished before the
        // migration has run. Errors thrown in runAsync are not reported back through this return
        // value.
        backgroundActionQueue.queueTask(this);

        return Collections.emptyList();
    }

    @Override
    public void runAsync() {
        log.debug("Performing upgrade of Lockpoint <= 1.6.5 data");

        // Cluster lock named after this class, so only one node runs the migration at a time. It
        // is released in the finally block, even when the migration throws.
        ClusterLockHandle lockHandle = clusterHelper.obtainClusterLock(this.getClass().getName() + ":upgradeFromLockpoint165");
        try (ProfilingSpan upgradeSpan = Profiler.startNestedSpan("upgradeFromLockpoint165"))
        {
            upgradeFromLockpoint165Synchronized();
        } finally {
            lockHandle.release();
        }
    }

    private void upgradeFromLockpoint165Synchronized()
    {
        List<Space> allSpaces;
        log.debug("Getting space list");
        try (ProfilingSpan getSpaceListSpan = Profiler.startNestedSpan("[upgrade] getSpaceList"))
        {
            // Every space is loaded into memory at once before processing starts.
            allSpaces = spaceManager.getAllSpaces();
        }

        log.debug("Iterating through spaces");

        int numSpaces = 0;
        try (ProfilingSpan processAllSpacesSpan = Profiler.startNestedSpan("[upgrade] processAllSpaces"))
        {
            for (Space space : allSpaces) {
                numSpaces++;
                // Logs progress once per 100 spaces, for example at the 100th and the 200th.
                if (numSpaces % 100 == 0) log.debug("Processed {} spaces", numSpaces);

                // One transaction per space, so spaces already processed have completed their
                // transactions. An exception escapes execute and stops the loop, and the remaining
                // spaces are left for a later run.
                transactionTemplate.execute(() -> {
                    EmailReminderBandanaData spaceData;
                    // get returns null when the key is absent, which skips spaces that have no old
                    // data or that were already migrated.
                    if ((spaceData = bandanaManager.get(space, "com.obrono.plugins.lockpoint.EmailReminderScheme",
                            EmailReminderBandanaData.class)) != null)
                    {
                        log.info("Migrating email reminder data for space {}", space.getKey());

                        EmailTemplateBandanaData warningTemplate = spaceData.getWarningTemplate();
                        EmailTemplateBandanaData forcedCheckinTemplate = spaceData.getForcedCheckinTemplate();
                        EmailTemplateBandanaData notifyTemplate = spaceData.getNotifyTemplate();

                        // Migrate to use space-specific properties
                        if (!warningTemplate.getUseSystemDefault()) {
                            legacySpaceAttributesManager.setWarningTimeoutForSpace(space, IntAttachmentRealm.CONFLUENCE, warningTemplate.getNormalHours());
                            legacySpaceAttributesManager.setWarningTimeoutForSpace(space, IntAttachmentRealm.WEBDAV, warningTemplate.getWebdavHours());
                            legacySpaceAttributesManager.setWarningTemplate(space, new EmailTemplate(true, warningTemplate.getSubject(), warningTemplate.getBodyText()));
                        }
                        if (!forcedCheckinTemplate.getUseSystemDefault()) {
                            legacySpaceAttributesManager.setUnlockTimeoutForSpace(space, IntAttachmentRealm.CONFLUENCE, forcedCheckinTemplate.getNormalHours());
                            legacySpaceAttributesManager.setUnlockTimeoutForSpace(space, IntAttachmentRealm.WEBDAV, forcedCheckinTemplate.getWebdavHours());
                            legacySpaceAttributesManager.setUnlockTemplate(space, new EmailTemplate(true, forcedCheckinTemplate.getSubject(), forcedCheckinTemplate.getBodyText()));
                        }
                        if (!notifyTemplate.getUseSystemDefault()) {
                            legacySpaceAttributesManager.setNotifyTemplate(space, new EmailTemplate(true, notifyTemplate.getSubject(), notifyTemplate.getBodyText()));
                        }

                        // Now delete the old data from Bandana
                        bandanaManager.remove(space, "com.obrono.plugins.lockpoint.EmailReminderScheme");

                    }
                    // The callback has to return a value, and the result is not used.
                    return null;
                });

            }
        }

        log.debug("Finished possible upgrade");
    }

}
