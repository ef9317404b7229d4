package com.normevio.lockpoint.modules.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.HostScheduler;
import com.atlassian.confluence.host.LoggingMailQueue;
import com.atlassian.confluence.host.MemoryPluginAccessor;
import com.atlassian.confluence.host.SeedUserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.lifecycle.PluginState;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class JobsTest {
    private static final long HOUR = 3600000L;
    private final PaidLicenseManager licences = new PaidLicenseManager();

    private ConfluenceHost start() throws Exception {
        licences.setPaid(true);
        ConfluenceHost host = licences.startHost();
        host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
        return host;
    }

    private static void lockAgo(ConfluenceHost host, long attachmentId, long hours) throws Exception {
        LockService locks = host.getComponent(LockService.class);
        String alice = host.getComponent(SeedUserAccessor.class).getUserByName("alice").getKey().getStringValue();
        locks.lock(locks.getLock(attachmentId), alice, false, System.currentTimeMillis() - hours * HOUR);
    }

    @Test
    void automaticUnlockReleasesExpiredLocksAndWarnsOnceBeforeThat() throws Exception {
        try (ConfluenceHost host = start()) {
            // Default timeouts: a warning after 24 hours, the unlock after 48.
            lockAgo(host, 1000L, 49);
            lockAgo(host, 1001L, 25);
            lockAgo(host, 2000L, 0);
            HostScheduler scheduler = host.getComponent(HostScheduler.class);
            LoggingMailQueue mail = host.getComponent(LoggingMailQueue.class);

            assertFalse(scheduler.runJob("automaticUnlockJob").isFailed());
            LockService locks = host.getComponent(LockService.class);
            assertFalse(locks.getLock(1000L).isLocked());
            assertTrue(locks.getLock(1001L).isLocked());
            assertTrue(locks.getLock(2000L).isLocked());
            assertEquals(2, mail.getSentMails().size());
            assertTrue(mail.getSentMails().stream().allMatch(m -> m.getTo().equals("alice@example.com")));

            scheduler.runJob("automaticUnlockJob");
            assertEquals(2, mail.getSentMails().size());
            assertTrue(locks.getLock(1001L).isLocked());
        }
    }

    @Test
    void licenceCheckJobStandsThePluginDownAndStartsItAgain() throws Exception {
        try (ConfluenceHost host = start()) {
            HostScheduler scheduler = host.getComponent(HostScheduler.class);
            PluginState state = host.getComponent(PluginState.class);
            assertTrue(state.getFinalInitPerformed());

            licences.setPaid(false);
            scheduler.runJob("lcJob");
            assertFalse(state.getFinalInitPerformed());
            lockAgo(host, 1000L, 49);
            scheduler.runJob("automaticUnlockJob");
            assertTrue(host.getComponent(LockService.class).getLock(1000L).isLocked());

            licences.setPaid(true);
            scheduler.runJob("lcJob");
            assertTrue(state.getFinalInitPerformed());
        }
    }

    @Test
    void stateEnforcerEnablesTheAttachmentPluginAndLinksOnceAfterItsWait() throws Exception {
        try (ConfluenceHost host = start()) {
            HostScheduler scheduler = host.getComponent(HostScheduler.class);
            MemoryPluginAccessor plugins = host.getComponent(MemoryPluginAccessor.class);
            plugins.disable("confluence.sections.attachments");
            plugins.disablePluginModule("confluence.sections.attachments:remove");

            scheduler.runJob("pluginStateEnforcerJob");
            assertFalse(plugins.isPluginEnabled("confluence.sections.attachments"));

            // The job waits 50 seconds after its first run; the test moves its deadline instead.
            Field deadline = PluginStateEnforcerJob.class.getDeclaredField("enforcementDeadline");
            deadline.setAccessible(true);
            deadline.setLong(host.getComponent(PluginStateEnforcerJob.class), 1L);
            scheduler.runJob("pluginStateEnforcerJob");
            assertTrue(plugins.isPluginEnabled("confluence.sections.attachments"));
            assertTrue(host.getComponent(PluginAccessor.class).getPluginModule("confluence.sections.attachments:remove").isEnabled());

            plugins.disable("confluence.sections.attachments");
            scheduler.runJob("pluginStateEnforcerJob");
            assertFalse(plugins.isPluginEnabled("confluence.sections.attachments"));
        }
    }
}
