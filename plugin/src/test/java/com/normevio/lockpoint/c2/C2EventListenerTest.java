package com.normevio.lockpoint.c2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.HostApplicationProperties;
import com.atlassian.confluence.host.SeedUserAccessor;
import com.atlassian.confluence.host.SimpleEventPublisher;
import com.atlassian.confluence.plugins.previews.api.CompanionAction;
import com.atlassian.confluence.plugins.previews.api.CompanionActionBean;
import com.atlassian.confluence.plugins.previews.api.CompanionActionEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockHelper;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.ConfluenceVersionTester;
import org.junit.jupiter.api.Test;

class C2EventListenerTest {

    private static ConfluenceHost start() throws Exception {
        ConfluenceHost host = PaidLicenseManager.startPaidHost();
        host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
        host.getComponent(LockManager.class).lock(host.getComponent(LockService.class).getLock(1000L), user(host, "alice"), false);
        return host;
    }

    private static ConfluenceUser user(ConfluenceHost host, String name) {
        return host.getComponent(SeedUserAccessor.class).getUserByName(name);
    }

    private static boolean companion(ConfluenceHost host, EventPublisher publisher, String name, CompanionAction action) throws Exception {
        publisher.publish(new CompanionActionEvent(host, user(host, name), 1000L, new CompanionActionBean(action)));
        return host.getComponent(LockService.class).getLock(1000L).isLocked();
    }

    private static boolean companion(ConfluenceHost host, String name, CompanionAction action) throws Exception {
        return companion(host, host.getComponent(EventPublisher.class), name, action);
    }

    @Test
    void onlyTheLockOwnersDiscardReleasesTheLock() throws Exception {
        try (ConfluenceHost host = start()) {
            assertTrue(companion(host, "bob", CompanionAction.DISCARD));
            assertTrue(companion(host, "alice", CompanionAction.OTHER));
            assertFalse(companion(host, "alice", CompanionAction.DISCARD));
        }
    }

    private static void listenAt(ConfluenceHost host, EventPublisher publisher, String version) {
        host.getComponent(HostApplicationProperties.class).setVersion(version);
        new C2EventListener(publisher, host.getComponent(TransactionTemplate.class),
                host.getComponent(ConfluenceVersionTester.class), host.getComponent(LockService.class),
                host.getComponent(LockManager.class), host.getComponent(LockHelper.class)).afterPropertiesSet();
    }

    @Test
    void belowTheCompanionVersionTheListenerDoesNotRegister() throws Exception {
        // The host runs the plug-in only from Confluence 8 (below, it picks XWork, which the host lacks), so
        // the listener is made by hand on a publisher of its own, with the host's components.
        try (ConfluenceHost host = start()) {
            EventPublisher publisher = new SimpleEventPublisher();
            listenAt(host, publisher, "7.2.0");
            assertTrue(companion(host, publisher, "alice", CompanionAction.DISCARD));
            listenAt(host, publisher, "7.3");
            assertFalse(companion(host, publisher, "alice", CompanionAction.DISCARD));
        }
    }
}
