package com.normevio.lockpoint.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttachmentScreensTest {
    private static final String BOUNDARY = "lockpointboundary";
    private static ConfluenceHost host;

    @BeforeAll
    static void start() throws Exception {
        host = PaidLicenseManager.startPaidHost();
        host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static HttpResponse<String> get(String user, String path) throws Exception {
        return HostHttp.send(host, user, "GET", path, null);
    }

    private static boolean exists(String fileName, int version) {
        MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);
        return attachments.getAttachment(attachments.getAttachment(1000L).getContainer(), fileName, version) != null;
    }

    /** Uploads the files, given as file name and content pairs, all in the one field file_0. */
    private static HttpResponse<String> upload(String user, String... files) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"")
                    .append(files[i]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(files[i + 1]).append("\r\n");
        }
        body.append("--").append(BOUNDARY).append("--\r\n");
        return HostHttp.send(host, user, "POST", "/pages/attachfile.action?contentId=100", body.toString(),
                "Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    private static int version(long pageId, String fileName) {
        MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);
        return attachments.getAttachment(attachments.getAttachment(1000L).getContainer(), fileName).getVersion();
    }

    @Test
    void attachmentsScreenShowsTheLinksEachUserMayFollow() throws Exception {
        HttpResponse<String> lock = get("alice", "/lockpoint/lock.action?pageId=100&fileName=plan.docx");
        assertEquals(302, lock.statusCode());
        assertTrue(lock.headers().firstValue("Location").orElseThrow().contains("/pages/viewpageattachments.action?pageId=100"));
        try {
            String alice = get("alice", "/pages/viewpageattachments.action?pageId=100").body();
            assertTrue(alice.contains("<a class=\"lockpoint-unlock\" href=\"/lockpoint/unlock.action?pageId=100&fileName=plan.docx\">Unlock</a>"));
            assertTrue(alice.contains("<a class=\"lockpoint-lock\" href=\"/lockpoint/lock.action?pageId=100&fileName=budget.xlsx\">Lock</a>"));
            String bob = get("bob", "/pages/viewpageattachments.action?pageId=100").body();
            assertTrue(bob.contains("fileName=plan.docx\">Notify me</a>"));
            assertFalse(bob.contains("fileName=plan.docx\">Unlock</a>"));
            assertTrue(get("admin", "/pages/viewpageattachments.action?pageId=100").body().contains("fileName=plan.docx\">Force unlock</a>"));

            get("alice", "/lockpoint/lockall.action?pageId=100&a=1001,2000");
            assertTrue(host.getComponent(LockService.class).getLock(1001L).isLocked());
            assertFalse(host.getComponent(LockService.class).getLock(2000L).isLocked());
            get("alice", "/lockpoint/unlockall.action?pageId=100&a=1001");

            HttpResponse<String> refused = get("admin", "/lockpoint/lock.action?pageId=100&fileName=plan.docx");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("plan.docx is locked by"));
            HttpResponse<String> notify = get("bob", "/lockpoint/notifyme.action?pageId=100&fileName=plan.docx");
            assertEquals(302, notify.statusCode());
            String session = notify.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            assertTrue(HostHttp.send(host, "bob", "GET", "/pages/viewpageattachments.action?pageId=100", null,
                    "Cookie", session).body().contains("You will be notified when plan.docx is unlocked."));
        } finally {
            get("alice", "/lockpoint/unlock.action?pageId=100&fileName=plan.docx");
        }
    }

    @Test
    void uploadOfANewVersionNeedsTheLockOrNoLock() throws Exception {
        get("alice", "/lockpoint/lock.action?pageId=100&fileName=plan.docx");
        try {
            HttpResponse<String> refused = upload("admin", "plan.docx", "admin's plan");
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("plan.docx"));
            assertEquals(1, version(100, "plan.docx"));
            assertEquals(400, upload("admin", "budget.xlsx", "new budget", "plan.docx", "admin's plan").statusCode());
            assertEquals(1, version(100, "plan.docx"));
            assertEquals(200, upload("alice", "plan.docx", "alice's plan").statusCode());
            assertEquals(2, version(100, "plan.docx"));
            assertTrue(host.getComponent(LockService.class).getLock(1000L).isLocked());
            assertEquals(400, upload("admin", "plan.docx", "admin's plan").statusCode());
            assertEquals(200, upload("alice", "plan.docx", "alice's third plan").statusCode());
            assertEquals(3, version(100, "plan.docx"));
            assertEquals(200, upload("admin", "budget.xlsx", "new budget").statusCode());
            assertEquals(2, version(100, "budget.xlsx"));
        } finally {
            get("alice", "/lockpoint/unlock.action?pageId=100&fileName=plan.docx");
        }
    }

    @Test
    void removalOfAnAttachmentOrAVersionNeedsTheLockOrNoLock() throws Exception {
        upload("alice", "notes.txt", "first");
        upload("alice", "notes.txt", "second");
        get("alice", "/lockpoint/lock.action?pageId=100&fileName=notes.txt");

        HttpResponse<String> version = get("admin", "/pages/removeattachmentversion.action?pageId=100&fileName=notes.txt&version=1");
        assertEquals(403, version.statusCode());
        assertTrue(version.body().contains("notes.txt is locked by Alice Author."));
        assertEquals(403, HostHttp.send(host, "admin", "POST", "/json/removeattachment.action?pageId=100&fileName=notes.txt", "").statusCode());
        assertTrue(exists("notes.txt", 1) && exists("notes.txt", 2));

        assertEquals(200, get("alice", "/pages/removeattachmentversion.action?pageId=100&fileName=notes.txt&version=1").statusCode());
        assertFalse(exists("notes.txt", 1));
        assertEquals(200, HostHttp.send(host, "alice", "POST", "/json/removeattachment.action?pageId=100&fileName=notes.txt", "").statusCode());
        assertFalse(exists("notes.txt", 2));
    }

    @Test
    void attachmentPropertiesAreSavedByTheLockOwnerOnly() throws Exception {
        upload("alice", "report.txt", "report");
        HttpResponse<String> unlocked = get("alice", "/pages/editattachment.action?pageId=100&fileName=report.txt");
        assertEquals(400, unlocked.statusCode());
        assertTrue(unlocked.body().contains("report.txt is not locked."));

        get("alice", "/lockpoint/lock.action?pageId=100&fileName=report.txt");
        assertEquals(400, get("admin", "/pages/editattachment.action?pageId=100&fileName=report.txt").statusCode());
        assertEquals(400, get("admin", "/pages/doeditattachment.action?pageId=100&fileName=report.txt&newFileName=x.txt").statusCode());
        assertTrue(get("alice", "/pages/editattachment.action?pageId=100&fileName=report.txt").body()
                .contains("name=\"newFileName\" value=\"report.txt\""));
        assertEquals(200, get("alice", "/pages/doeditattachment.action?pageId=100&fileName=report.txt&newFileName=report-2027.txt").statusCode());
        assertTrue(exists("report-2027.txt", 1));
        assertFalse(exists("report.txt", 1));
    }
}
