package com.normevio.lockpoint.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import org.junit.jupiter.api.Test;

/** WebDAV requests through the plug-in's filter to the host's WebDAV, over HTTP. */
class WebDavFilterTest {
    private static final String PLAN = "/plugins/servlet/confluence/default/Global/DOC/Project%20plan/plan.docx";
    private int call(ConfluenceHost host, String user, String method, String path, String destination) throws Exception {
        String body = method.equals("PUT") ? "new content" : "";
        return (destination == null ? HostHttp.send(host, user, method, path, body)
                : HostHttp.send(host, user, method, path, body,
                        "Destination", "http://127.0.0.1:" + host.getPort() + destination)).statusCode();
    }

    @Test
    void aWebDavLockIsALockpointLockThatGuardsTheFileUntilUnlocked() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
            LockService locks = host.getComponent(LockService.class);
            MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);

            assertEquals(200, call(host, "alice", "LOCK", PLAN, null));
            assertTrue(locks.getLock(1000L).isLocked());
            assertTrue(locks.getLock(1000L).getLockModel().isLockedWithWebDav());

            assertNotEquals(201, call(host, "admin", "MOVE", PLAN, PLAN.replace("plan.docx", "moved.docx")));
            assertEquals("plan.docx", attachments.getAttachment(1000L).getFileName());
            assertNotEquals(204, call(host, "admin", "PUT", PLAN, null));
            assertEquals(204, call(host, "alice", "PUT", PLAN, null));

            assertEquals(204, call(host, "alice", "UNLOCK", PLAN, null));
            assertFalse(locks.getLock(attachments.getAttachment(attachments.getAttachment(1000L).getContainer(),
                    "plan.docx")).isLocked());
            assertEquals(201, call(host, "admin", "COPY", PLAN, PLAN.replace("plan.docx", "copy.docx")));
        }
    }
}
