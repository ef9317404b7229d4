package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's servlet and servlet filters over HTTP, in a Confluence with a paid licence. */
class ServletsAndFiltersTest {
    private static ConfluenceHost host;

    @BeforeAll
    static void start() throws Exception {
        host = PaidLicenseManager.startPaidHost();
        call("admin", "PUT", "/rest/lockpoint/1.0/space/DOC/active", "{\"activeInSpace\":true}");
        call("alice", "POST", "/rest/lockpoint/1.0/attachment/1000/lock", "");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        return HostHttp.send(host, user, method, path, body,
                "User-Agent", "AtlassianCompanion/7.3", "Content-Type", "application/json");
    }

    @Test
    void dragAndDropUploadOverAnotherUsersLockIsRefused() throws Exception {
        HttpResponse<String> refused = call("admin", "POST",
                "/plugins/drag-and-drop/upload.action?pageId=100&filename=plan.docx", "new plan");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("actionErrors"), refused.body());
        assertEquals(200, call("admin", "POST",
                "/plugins/drag-and-drop/upload.action?pageId=100&filename=budget.xlsx", "new budget").statusCode());
        MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);
        assertEquals(2, attachments.getAttachment(attachments.getAttachment(1001L).getContainer(), "budget.xlsx").getVersion());
        assertEquals(1, attachments.getAttachment(attachments.getAttachment(1000L).getContainer(), "plan.docx").getVersion());
    }

    @Test
    void safeEditSendsTheLockOwnerOnAndAnyoneElseToNotLocked() throws Exception {
        String path = "/plugins/servlet/lockpoint/safeedit/100/plan.docx/download/attachments/100/plan.docx";
        HttpResponse<String> owner = call("alice", "GET", path, null);
        assertEquals(302, owner.statusCode());
        assertTrue(owner.headers().firstValue("Location").orElse("").endsWith("/download/attachments/100/plan.docx"));
        HttpResponse<String> other = call("admin", "GET", path, null);
        assertEquals(302, other.statusCode());
        assertTrue(other.headers().firstValue("Location").orElse("")
                .endsWith("/lockpoint/notlocked.action?pageId=100&fileName=plan.docx"));
    }

    @Test
    void deletingAnAttachmentLockedByAnotherUserIsRefused() throws Exception {
        assertEquals(409, call("admin", "DELETE", "/rest/api/content/1000", null).statusCode());
        assertEquals(204, call("admin", "DELETE", "/rest/api/content/2000", null).statusCode());
        MemoryAttachmentManager attachments = host.getComponent(MemoryAttachmentManager.class);
        assertTrue(attachments.getAttachment(1000L) != null && attachments.getAttachment(2000L) == null);
    }

    @Test
    void tokenAuthUploadOverAnotherUsersLockIsRefused() throws Exception {
        HttpResponse<String> refused = call("admin", "POST", "/rest/token-auth/api/content/100/child/attachment/1000/data", "x");
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("\"statusCode\":409"), refused.body());
        assertEquals(200, call("alice", "POST", "/rest/token-auth/api/content/100/child/attachment/1000/data", "x").statusCode());
    }
}
