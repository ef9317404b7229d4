package com.normevio.lockpoint.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** WebDAV requests through the plug-in's filter to the host's WebDAV, over HTTP. */
class WebDavFilterTest {
    private static final String PLAN = "/plugins/servlet/confluence/default/Global/DOC/Project%20plan/plan.docx";
    private final HttpClient client = HttpClient.newHttpClient();

    private int call(ConfluenceHost host, String user, String method, String path, String destination) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .method(method, HttpRequest.BodyPublishers.ofString(method.equals("PUT") ? "new content" : ""));
        if (destination != null) {
            request.header("Destination", "http://127.0.0.1:" + host.getPort() + destination);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void aWebDavLockIsALockpointLockThatGuardsTheFileUntilUnlocked() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = new ConfluenceHost(Map.of(PluginLicenseManager.class, licences))) {
            host.start(0);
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
