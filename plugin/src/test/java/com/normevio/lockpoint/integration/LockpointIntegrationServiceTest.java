package com.normevio.lockpoint.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.LoggingMailQueue;
import com.atlassian.confluence.host.SeedUserAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.mail.Email;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.DateHelper;
import com.normevio.lockpoint.util.NullAcceptingDateFormat;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class LockpointIntegrationServiceTest {
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    private static ConfluenceHost start(boolean paid) throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(paid);
        ConfluenceHost host = licences.startHost();
        host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
        return host;
    }

    private static void as(ConfluenceHost host, String name) {
        AuthenticatedUserThreadLocal.set(host.getComponent(SeedUserAccessor.class).getUserByName(name));
    }

    private static String mailsTo(ConfluenceHost host) {
        StringBuilder to = new StringBuilder();
        for (Email mail : host.getComponent(LoggingMailQueue.class).getSentMails()) {
            to.append(mail.getTo()).append(' ');
        }
        return to.toString();
    }

    @Test
    void lockUnlockForceUnlockAndNotify() throws Exception {
        try (ConfluenceHost host = start(true)) {
            LockpointIntegrationService service = host.getComponent(LockpointIntegrationService.class);

            as(host, "alice");
            assertTrue(service.lockAttachment(request, "confluence", 1000L).getSuccess());
            as(host, "bob");
            AttachmentStatus status = service.getExpressAttachmentStatus(1000L,
                    host.getComponent(DateHelper.class).getDateTimeFormatForUser(AuthenticatedUserThreadLocal.get()));
            assertTrue(status.isLocked());
            assertEquals("alice", status.getLockOwner());
            assertEquals(host.getComponent(DateHelper.class).getDateTimeFormatForUser(null).format(status.getLockedDate()),
                    status.getLocalizedLockedDate());
            as(host, "admin");
            assertEquals(406, service.lockAttachment(request, "confluence", 1000L).getHttpStatus());

            as(host, "bob");
            assertEquals(403, service.unlockAttachment(request, "confluence", 1000L).getHttpStatus());
            host.getComponent(LockManager.class).addNotification(
                    host.getComponent(LockService.class).getLock(1000L), AuthenticatedUserThreadLocal.get());
            as(host, "alice");
            assertTrue(service.unlockAttachment(request, "confluence", 1000L).getSuccess());
            assertTrue(mailsTo(host).contains("bob@example.com"));
            assertTrue(host.getComponent(LoggingMailQueue.class).getSentMails().get(0).getBody()
                    .contains("http://127.0.0.1:" + host.getPort() + "/pages/viewpage.action?pageId=100"));

            assertTrue(service.lockAttachment(request, "confluence", 1000L).getSuccess());
            as(host, "bob");
            host.getComponent(LockManager.class).addNotification(
                    host.getComponent(LockService.class).getLock(1000L), AuthenticatedUserThreadLocal.get());
            as(host, "admin");
            assertTrue(service.unlockAttachment(request, "confluence", 1000L).getSuccess());
            assertFalse(service.getExpressAttachmentStatus(1000L,
                    host.getComponent(DateHelper.class).getDateTimeFormatForUser(null)).isLocked());
            assertEquals("bob@example.com bob@example.com ", mailsTo(host));
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Test
    void expressStatusOfManyAttachmentsLeavesUnknownAndHiddenOnesOut() throws Exception {
        try (ConfluenceHost host = start(true)) {
            LockpointIntegrationService service = host.getComponent(LockpointIntegrationService.class);
            as(host, "alice");
            service.lockAttachment(request, "confluence", 1001L);
            as(host, "bob");
            NullAcceptingDateFormat format = host.getComponent(DateHelper.class).getDateTimeFormatForUser(null);
            assertFalse(service.getExpressAttachmentStatus(1000L, format).isLocked());
            assertTrue(service.getExpressAttachmentStatus(1001L, format).isLocked());
            assertNull(service.getExpressAttachmentStatus(2000L, format));
            ServiceResult refused = service.lockAttachment(request, "confluence", 2000L);
            assertEquals(403, refused.getHttpStatus());
            assertNull(refused.getAttachmentStatus().getFilename());
            assertNull(service.getExpressAttachmentStatus(999999L, format));
            assertEquals(404, service.getAttachmentStatus(request, 999999L).getHttpStatus());
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Test
    void withoutALicenceNothingIsLockedAndLockpointAnswersDisabled() throws Exception {
        try (ConfluenceHost host = start(false)) {
            LockpointIntegrationService service = host.getComponent(LockpointIntegrationService.class);
            as(host, "alice");
            AttachmentStatus status = service.lockAttachment(request, "confluence", 1000L).getAttachmentStatus();
            assertFalse(status.isLocked());
            assertTrue(status.isLockpointDisabled());
            assertFalse(host.getComponent(LockService.class).getLock(1000L).isLocked());
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }
}
