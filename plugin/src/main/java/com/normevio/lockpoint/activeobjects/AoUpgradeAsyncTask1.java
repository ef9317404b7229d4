/*
 * Copies legacy Lockpoint settings from Bandana into ActiveObjects rows as a background action,
 * which AoUpgradeTask1 queues after it has created the tables. runAsync waits three seconds and
 * then calls migrateBandanaData. That method writes the global enabled default first, then walks
 * every space, each in its own transaction. For each space it stores an explicit enabled flag, the
 * normal warning and unlock timeouts when either one is customised, and the warning, unlock and
 * notify text templates when a subject or body exists. Both DAO caches are reset only after all
 * spaces are done.
 */
package com.normevio.lockpoint.activeobjects;

import com.obrono.plugins.lockpoint.model.GlobalPluginData;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.BackgroundAction;
import com.normevio.lockpoint.activeobjects.daos.AttributeDao;
import com.normevio.lockpoint.activeobjects.daos.TemplateDao;
import com.normevio.lockpoint.activeobjects.models.Attribute;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.model.Timeouts;
import com.normevio.lockpoint.settings.LegacySpaceAttributesManager;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AoUpgradeAsyncTask1 implements BackgroundAction
{
    private static final Logger log = LoggerFactory.getLogger(AoUpgradeAsyncTask1.class);

    private final SpaceManager spaceManager;
    private final TransactionTemplate transactionTemplate;
    private final LockpointBandanaManager bandanaManager;
    private final LegacySpaceAttributesManager legacyAttributesManager;
    private final TemplateDao templateDao;
    private final AttributeDao attributeDao;
    /**
     * Handed to each DAO save call as the store to write into.
     */
    private final ActiveObjects activeObjects;

    @Inject
    public AoUpgradeAsyncTask1(@ComponentImport final SpaceManager spaceManager,
                               @ComponentImport final TransactionTemplate transactionTemplate,
                               final LockpointBandanaManager bandanaManager,
                               final LegacySpaceAttributesManager legacyAttributesManager,
                               final TemplateDao templateDao,
                               final AttributeDao attributeDao,
                               final ActiveObjects objects)
    {
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.bandanaManager = bandanaManager;
        this.legacyAttributesManager = legacyAttributesManager;
        this.templateDao = templateDao;
        this.attributeDao = attributeDao;
        this.activeObjects = objects;
    }

    /**
     * An interrupt during the wait only ends it early, and the migration still runs afterwards.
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
        migrateBandanaData();
    }

    private void migrateBandanaData()
    {
        log.info("Begin Task 1 Lockpoint Bandana to ActiveObjects migration");

        // First default config
        transactionTemplate.execute(() ->
        {
            // Stays true when no GlobalPluginData is stored, so an install without legacy global
            // config migrates as enabled.
            boolean defaultEnabled = true;
            // Read with a null space argument; AoUpgradeAsyncTask2 reads the same key and class
            // for its preferences.
            GlobalPluginData defaults = bandanaManager.get(null, "com.obrono.plugins.lockpoint.GlobalPluginData", GlobalPluginData.class);
            if (defaults != null)
                defaultEnabled = defaults.getDefaultSpaceEnabled();

            // The null space makes this the install-wide LOCKPOINT_ENABLED attribute, and it is
            // written whether or not legacy data existed.
            attributeDao.save(activeObjects,
                    new Attribute(null, Attribute.Type.LOCKPOINT_ENABLED, defaultEnabled));

            return null;
        });

        List<Space> spaces = spaceManager.getAllSpaces();
        // ix is pre-incremented inside the log call, so progress is 1-based: the third of ten
        // spaces logs (3/10).
        int ix = 0;
        final int spaceCount = spaces.size();
        for (Space eachSpace : spaces)
        {
            log.debug("Task 1: Performing one-time Lockpoint ActiveObjects data migration for space {} ({}/{})", eachSpace.getKey(), ++ix, spaceCount);
            // Each space gets its own transaction; an exception thrown out of execute is not
            // caught anywhere in this method.
            transactionTemplate.execute(() ->
            {
                // 1. Lockpoint is enabled in space with null for default
                Boolean enabledInSpace = legacyAttributesManager.isLockpointEnabledInSpaceWithNullForDefault(eachSpace);
                // A null result saves no row for this space; only a space with its own legacy
                // value gets one.
                if (enabledInSpace != null)
                {
                    attributeDao.save(activeObjects,
                            new Attribute(eachSpace, Attribute.Type.LOCKPOINT_ENABLED, enabledInSpace));
                }

                // 2. Timeouts custom
                boolean hasCustomWarningTimeout = legacyAttributesManager.hasCustomizedWarningTimeout(eachSpace, IntAttachmentRealm.CONFLUENCE);
                boolean hasCustomUnlockTimeout = legacyAttributesManager.hasCustomizedUnlockTimeout(eachSpace, IntAttachmentRealm.CONFLUENCE);
                // Either flag is enough to write both timeouts. A space with only a custom warning
                // timeout still gets an UNLOCK_TIMEOUT row, holding whatever
                // getUnlockTimeoutsForSpace returns.
                if (hasCustomWarningTimeout || hasCustomUnlockTimeout)
                {
                    // Only getNormalTimeout from each Timeouts object is carried over.
                    Timeouts warningTimeout = legacyAttributesManager.getWarningTimeoutsForSpace(eachSpace);
                    Timeouts unlockTimeout = legacyAttributesManager.getUnlockTimeoutsForSpace(eachSpace);

                    // 3. Timeout warning custom (Normal timeout)
                    attributeDao.save(activeObjects,
                            new Attribute(eachSpace, Attribute.Type.WARNING_TIMEOUT, warningTimeout.getNormalTimeout()));

                    // 4. Timeout unlock custom (Normal timeout)
                    attributeDao.save(activeObjects,
                            new Attribute(eachSpace, Attribute.Type.UNLOCK_TIMEOUT, unlockTimeout.getNormalTimeout()));
                }

                // 5. Template warning custom
                boolean hasWarningTemplate = legacyAttributesManager.hasWarningSubject(eachSpace) || legacyAttributesManager.hasWarningBody(eachSpace);
                // A subject or a body alone triggers the save, and both raw values are passed,
                // including the one that was not set.
                if (hasWarningTemplate)
                {
                    // Each migrated template uses TEXT format and a null fourth argument.
                    templateDao.save(activeObjects,
                            new Template(eachSpace, Template.Format.TEXT, Template.Type.WARNING, null,
                                    legacyAttributesManager.getRawWarningSubject(eachSpace),
                                    legacyAttributesManager.getRawWarningBody(eachSpace)));
                }

                // 6. Template unlock custom
                boolean hasUnlockTemplate = legacyAttributesManager.hasUnlockSubject(eachSpace) || legacyAttributesManager.hasUnlockBody(eachSpace);
                if (hasUnlockTemplate)
                {
                    templateDao.save(activeObjects,
                            new Template(eachSpace, Template.Format.TEXT, Template.Type.UNLOCK, null,
                                    legacyAttributesManager.getRawUnlockSubject(eachSpace),
                                    legacyAttributesManager.getRawUnlockBody(eachSpace)));
                }

                // 7. Template notify custom
                boolean hasNotifyTemplate = legacyAttributesManager.hasNotifyBody(eachSpace) || legacyAttributesManager.hasNotifySubject(eachSpace);
                // Same rule as the warning and unlock templates; checking body before subject
                // gives the same result.
                if (hasNotifyTemplate)
                {
                    templateDao.save(activeObjects,
                            new Template(eachSpace, Template.Format.TEXT, Template.Type.NOTIFY, null,
                                    legacyAttributesManager.getRawNotifySubject(eachSpace),
                                    legacyAttributesManager.getRawNotifyBody(eachSpace)));
                }

                return null;
            });
        }

        // Reset after the loop, so the caches do not keep data they loaded before the migrated
        // rows were written.
        templateDao.resetCache();
        attributeDao.resetCache();

        log.info("End Task 1 Lockpoint Bandana to ActiveObjects migration");
    }
}
