package com.normevio.lockpoint.activeobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.HostUserSettings;
import com.atlassian.confluence.host.MemoryBandanaManager;
import com.atlassian.confluence.host.PropertiesI18nResolver;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.activeobjects.models.LockModel;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.AttributeService;
import com.normevio.lockpoint.activeobjects.services.TemplateService;
import com.normevio.lockpoint.activeobjects.services.TimeoutService;
import com.normevio.lockpoint.attdao.IntAttachmentRealm;
import com.normevio.lockpoint.background.BackgroundActionQueue;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.bandana.LockpointBandanaManagerImpl;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.settings.LegacySpaceAttributesManager;
import com.obrono.plugins.lockpoint.model.AttachmentBandanaData;
import com.obrono.plugins.lockpoint.model.GlobalPluginData;
import java.util.Map;
import org.apache.commons.codec.digest.DigestUtils;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class AoUpgradeTasksTest {

    @Test
    void theUpgradeTasksCarryTheBandanaSettingsOfOlderVersionsIntoTheTables() throws Exception {
        MemoryBandanaManager bandana = new MemoryBandanaManager();
        LockpointBandanaManager older = new LockpointBandanaManagerImpl(bandana);
        Space doc = new Space(1L, "DOC", "Documentation");
        GlobalPluginData global = new GlobalPluginData();
        global.setDefaultSpaceEnabled(false);
        older.set(null, GlobalPluginData.PLUGIN_DATA_BANDANA_KEY, GlobalPluginData.class, global);
        LegacySpaceAttributesManager legacy = new LegacySpaceAttributesManager(older,
                new PropertiesI18nResolver("lockpoint.properties"), new HostUserSettings());
        legacy.setLockpointEnabled(doc, true);
        legacy.setWarningTimeoutForSpace(doc, IntAttachmentRealm.CONFLUENCE, 5L);
        legacy.setUnlockTimeoutForSpace(doc, IntAttachmentRealm.CONFLUENCE, 10L);
        legacy.setWarningTemplate(doc, new EmailTemplate(true, "Old subject", "Old body"));
        AttachmentBandanaData lock = new AttachmentBandanaData();
        lock.setPageID(100L);
        lock.setFileName("plan.docx");
        lock.setCheckedOutUsername("alice");
        lock.setCheckedOutDate(1000L);
        older.set(doc, "com.obrono.plugins.lockpoint.checkout-data:" + DigestUtils.sha1Hex("100:plan.docx"), AttachmentBandanaData.class, lock);

        try (ConfluenceHost host = new ConfluenceHost(Map.of(BandanaManager.class, bandana))) {
            host.start(0);
            CountDownLatch drained = new CountDownLatch(1);
            host.getComponent(BackgroundActionQueue.class).queueTask(drained::countDown);
            drained.await();

            AttributeService attributes = host.getComponent(AttributeService.class);
            assertFalse(attributes.getLockpointEnabledDefault());
            assertTrue(attributes.getLockpointEnabled(doc));
            TimeoutService timeouts = host.getComponent(TimeoutService.class);
            assertEquals(5L, timeouts.get(doc).getWarningTimeout());
            assertEquals(10L, timeouts.get(doc).getUnlockTimeout());
            assertEquals("Old subject",
                    host.getComponent(TemplateService.class).get(doc, Template.Type.WARNING, null).getSubject());
            LockModel migrated = host.getComponent(LockService.class).getLock(1000L).getLockModel();
            assertEquals("key-alice", migrated.getOwner());
            assertEquals(1000L, migrated.getLockedDate());
        }
    }
}
