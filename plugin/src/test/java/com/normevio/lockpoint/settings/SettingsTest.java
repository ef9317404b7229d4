package com.normevio.lockpoint.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryBandanaManager;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.actions.ResetBandanaAction;
import com.normevio.lockpoint.activeobjects.models.Template;
import com.normevio.lockpoint.activeobjects.services.TemplateService;
import com.normevio.lockpoint.activeobjects.services.TimeoutService;
import com.normevio.lockpoint.background.BackgroundActionQueue;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.bandana.LockpointBandanaManagerImpl;
import com.normevio.lockpoint.bandana.upgrade.Lockpoint165UpgradeTaskV2;
import com.normevio.lockpoint.model.EmailTemplate;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.obrono.plugins.lockpoint.model.EmailReminderBandanaData;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class SettingsTest {
    private static final String REMINDERS = "com.obrono.plugins.lockpoint.EmailReminderScheme";
    private final Space doc = new Space(1L, "DOC", "Documentation");
    private final Space team = new Space(2L, "TEAM", "Team");

    private static void drain(ConfluenceHost host) throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        host.getComponent(BackgroundActionQueue.class).queueTask(drained::countDown);
        drained.await();
    }

    @Test
    void globalAndSpaceSettingsAreSavedAndReadBack() throws Exception {
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);
            LockpointGlobalSettingsManager global = host.getComponent(LockpointGlobalSettingsManager.class);
            global.setShowAttachmentOwners(false);
            global.setPermitUploadWithoutLock(null);
            global.setEnableVisioDocuments(false);
            global.setEnableProjectDocuments(true);
            assertFalse(global.getShowAttachmentOwners());
            assertFalse(global.getPermitUploadWithoutLock());
            assertFalse(global.getEnableVisioDocuments());
            assertTrue(global.getEnableProjectDocuments());
            assertTrue(global.getSupportsVisioProject());

            SpaceAttributesManager spaces = host.getComponent(SpaceAttributesManager.class);
            spaces.setDefaultLockpointEnabled(false);
            spaces.setLockpointEnabled(team, true);
            assertFalse(spaces.isLockpointEnabledInSpace(doc));
            assertTrue(spaces.isLockpointEnabledInSpace(team));
            spaces.setLockpointEnabled(team, false);
            assertFalse(spaces.isLockpointEnabledInSpace(team));

            spaces.setTimeoutsForSpace(doc, new SpaceTimeoutsTransport(3L, 7L, false));
            assertEquals(7L, spaces.getTimeoutsForSpace(doc).getUnlockTimeout());

            spaces.setDefaultTemplate("en", Template.Type.UNLOCK, new EmailTemplate(false, "Unlocked", "Gone"));
            assertEquals("Unlocked", spaces.getDefaultTemplate("en", Template.Type.UNLOCK).getSubject());
            assertTrue(spaces.getDefaultTemplate("en", Template.Type.UNLOCK).isCustomized());
            spaces.revertDefaultTemplate("en", Template.Type.UNLOCK);
            assertFalse(spaces.getDefaultTemplate("en", Template.Type.UNLOCK).isCustomized());
        }
    }

    @Test
    void theBandanaUpgradeCarriesOlderRemindersIntoTheCurrentFormOnce() throws Exception {
        MemoryBandanaManager bandana = new MemoryBandanaManager();
        LockpointBandanaManager older = new LockpointBandanaManagerImpl(bandana);
        EmailReminderBandanaData reminders = new EmailReminderBandanaData();
        reminders.getWarningTemplate().setUseSystemDefault(false);
        reminders.getWarningTemplate().setNormalHours(5L);
        reminders.getWarningTemplate().setWebdavHours(6L);
        reminders.getWarningTemplate().setSubject("Old warning");
        reminders.getWarningTemplate().setBodyText("Old body");
        reminders.getForcedCheckinTemplate().setUseSystemDefault(true);
        reminders.getNotifyTemplate().setUseSystemDefault(true);
        older.set(doc, REMINDERS, EmailReminderBandanaData.class, reminders);

        try (ConfluenceHost host = new ConfluenceHost(Map.of(BandanaManager.class, bandana))) {
            host.start(0);
            drain(host);
            LegacySpaceAttributesManager legacy = host.getComponent(LegacySpaceAttributesManager.class);
            assertEquals("Old warning", legacy.getRawWarningSubject(doc));
            assertNull(older.get(doc, REMINDERS, EmailReminderBandanaData.class));
            assertEquals(5L, host.getComponent(TimeoutService.class).get(doc).getWarningTimeout());
            assertEquals("Old warning",
                    host.getComponent(TemplateService.class).get(doc, Template.Type.WARNING, null).getSubject());

            host.getComponent(Lockpoint165UpgradeTaskV2.class).runAsync();
            assertEquals("Old warning", legacy.getRawWarningSubject(doc));
            assertEquals(5L, host.getComponent(TimeoutService.class).get(doc).getWarningTimeout());
        }
    }

    @Test
    void resetRemovesThePluginsGlobalBandanaKeysOnly() {
        LockpointBandanaManager bandana = new LockpointBandanaManagerImpl(new MemoryBandanaManager());
        bandana.set(null, "com.obrono.plugins.lockpoint.GlobalPluginData", String.class, "old");
        bandana.set(null, "com.obrono.plugins.licensing.state", String.class, "old");
        bandana.set(null, "other.plugin.key", String.class, "kept");
        bandana.set(doc, REMINDERS, String.class, "kept");
        ResetBandanaAction reset = new ResetBandanaAction();
        reset.setLockpointBandanaManager(bandana);

        assertEquals("success", reset.doDefault());
        assertEquals(List.of("other.plugin.key"), bandana.getKeys(null));
        assertEquals("kept", bandana.get(doc, REMINDERS, String.class));
    }
}
