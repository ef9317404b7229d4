/*
 * Moves per-space email reminder settings from the EmailReminderScheme Bandana key into
 * LegacySpaceAttributesManager and then deletes that key. upgradeFromLockpoint165 takes a
 * cluster-wide lock, opens a single transaction and calls the static migrate helper, which walks
 * every space. For each template whose useSystemDefault flag is off, it writes that template's
 * hours and text as space attributes.
 */
package com.normevio.lockpoint.bandana;

import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import com.obrono.plugins.lockpoint.model.EmailTemplateBandanaData;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.ClusterLockHandle;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.cluster.ClusterHelper;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.settings.LegacySpaceAttributesManager;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service responsible for migrating data that old versions of Lockpoint stored in Bandana.
 */
@Component
public class BandanaUpgradeService {

    private static final Logger log = LoggerFactory.getLogger(BandanaUpgradeService.class);

    private ClusterHelper clusterHelper;
    private LegacySpaceAttributesManager legacySpaceAttributesManager;
    private LockpointBandanaManager lockpointBandanaManager;
    private TransactionTemplate transactionTemplate;
    private SpaceManager spaceManager;

    @Inject
    public BandanaUpgradeService(ClusterHelper clusterHelper, LegacySpaceAttributesManager legacySpaceAttributesManager,
                                 LockpointBandanaManager lockpointBandanaManager, TransactionTemplate transactionTemplate,
                                 @ComponentImport SpaceManager spaceManager) {
                                 
        this.clusterHelper = clusterHelper;
        this.legacySpaceAttributesManager = legacySpaceAttributesManager;
        this.lockpointBandanaManager = lockpointBandanaManager;
        this.transactionTemplate = transactionTemplate;
        this.spaceManager = spaceManager;
    }

    /**
     * Holds the cluster lock for the whole transaction. The lock is released in the finally block,
     * so an exception thrown during migration does not leave it held.
     */
    public void upgradeFromLockpoint165() {
        // The lock name starts with this class's name, so it is a different lock from the one
        // Lockpoint165UpgradeTaskV2 takes with the same suffix.
        ClusterLockHandle handle = clusterHelper.obtainClusterLock(getClass().getName() + ":upgradeFromLockpoint165");
        try
        {
            // All spaces are migrated inside this single transaction, not in one transaction per
            // space.
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    BandanaUpgradeService.migrate(BandanaUpgradeService.this);
                    return null;
                }
            });
        } finally {
            handle.release();
        }
    }

    /**
     * Migrate old per-space email reminder data stored in Bandana into the legacy space attributes, then remove
     * the Bandana entry.
     */
    private void migrateEmailReminderData() {
        // Every space is loaded into memory before the loop begins.
        List<Space> allSpaces = spaceManager.getAllSpaces();

        for (Space space : allSpaces)
        {
            EmailReminderBandanaData spaceData;
            // get returns null when the space has no value under this key, so spaces without old
            // data are skipped.
            if ((spaceData = lockpointBandanaManager.get(space, "com.obrono.plugins.lockpoint.EmailReminderScheme", EmailReminderBandanaData.class)) != null)
            {
                log.info("Migrating pre-Lockpoint 1.6.5 email reminder data for space {}", space.getKey());

                EmailTemplateBandanaData warningTemplate = spaceData.getWarningTemplate();
                EmailTemplateBandanaData forcedCheckinTemplate = spaceData.getForcedCheckinTemplate();
                EmailTemplateBandanaData notifyTemplate = spaceData.getNotifyTemplate();

                // Migrate to use space-specific properties
                if (!warningTemplate.getUseSystemDefault()) {
                    // Normal hours map to the CONFLUENCE realm and WebDAV hours map to the WEBDAV
                    // realm. Both timeouts and the template are written only for a customised
                    // template.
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
                lockpointBandanaManager.remove(space, "com.obrono.plugins.lockpoint.EmailReminderScheme");
                
            }
        }
    }

    /**
     * Static entry point, called from the anonymous TransactionCallback, that runs the private
     * migration on the given instance.
     */
    public static void migrate(BandanaUpgradeService u)
    {
        u.migrateEmailReminderData();
    }
}
