package com.normevio.lockpoint.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST resources over HTTP, as curl would call them, in a Confluence with a paid licence. */
class RestResourcesTest {
    private static ConfluenceHost host;

    @BeforeAll
    static void start() throws Exception {
        host = PaidLicenseManager.startPaidHost();
        call("admin", "PUT", "/space/DOC/active", "{\"activeInSpace\":true}");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
        return HostHttp.send(host, user, method, "/rest/lockpoint/1.0" + path, json,
                "Content-Type", "application/json", "Accept", "application/json");
    }

    private static void assertAnswer(int status, String part, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(part), response.body());
    }

    @Test
    void attachmentStatusLockUnlockNotifyAndMultiStatus() throws Exception {
        assertAnswer(200, "\"locked\":false", call("alice", "GET", "/attachment/1000", null));
        assertAnswer(200, "\"lockOwner\":\"alice\"", call("alice", "POST", "/attachment/1000/lock", ""));
        assertAnswer(200, "\"locked\":true", call("bob", "GET", "/attachment/1000", null));
        assertAnswer(406, "Alice Author", call("admin", "POST", "/attachment/1000/lock", ""));
        assertAnswer(406, "Not implemented", call("admin", "POST", "/attachment/1000/notify?enableNotification=true", ""));
        assertAnswer(200, "\"1001\"",
                call("alice", "POST", "/attachment/multiStatus", "{\"attachmentIds\":[1000,1001,99999]}"));
        assertAnswer(200, "\"success\":true", call("alice", "POST", "/attachment/1000/unlock", ""));
        assertAnswer(200, "\"locked\":false", call("alice", "GET", "/attachment/1000", null));
        assertAnswer(500, "", call("alice", "GET", "/attachment/abc", null));
        assertEquals("", call("alice", "GET", "/attachment/abc", null).body());
    }

    @Test
    void contentStatusLockAndUnlockByPageAndFileName() throws Exception {
        assertAnswer(200, "\"filename\":\"budget.xlsx\"", call("alice", "GET", "/content/100/attachment/budget.xlsx", null));
        assertAnswer(200, "\"locked\":true", call("alice", "POST", "/content/100/attachment/budget.xlsx/lock", ""));
        assertAnswer(200, "\"locked\":false", call("alice", "POST", "/content/100/attachment/budget.xlsx/unlock", ""));
        assertAnswer(404, "The file was not found.", call("alice", "GET", "/content/100/attachment/nope.docx", null));
    }

    @Test
    void spaceSettingsAreReadAndWritten() throws Exception {
        assertAnswer(200, "\"name\":\"alice\"", call("admin", "PUT", "/space/DOC/permissions/user", "[{\"name\":\"alice\"}]"));
        assertAnswer(200, "\"name\":\"alice\"", call("admin", "GET", "/space/DOC/permissions/user", null));
        assertAnswer(200, "\"name\":\"readers\"", call("admin", "PUT", "/space/DOC/permissions/group", "[{\"name\":\"readers\"}]"));
        assertAnswer(200, "true", call("admin", "GET", "/space/DOC/active", null));
        assertAnswer(200, "\"activeInSpace\":null", call("admin", "GET", "/space/TEAM/active", null));
        assertAnswer(200, "\"activeInSpace\":false", call("admin", "PUT", "/space/TEAM/active", "{\"activeInSpace\":false}"));
        assertAnswer(200, "\"activeInSpace\":null", call("admin", "PUT", "/space/TEAM/active", "{\"activeInSpace\":null}"));
        assertAnswer(200, "", call("admin", "PUT", "/space/DOC/timeouts",
                "{\"warningTimeout\":2,\"unlockTimeout\":4,\"useSystemDefaults\":false}"));
        assertAnswer(200, "\"unlockTimeout\":4", call("admin", "GET", "/space/DOC/timeouts", null));
        assertAnswer(200, "", call("admin", "PUT", "/space/DOC/templates",
                "{\"warning\":{\"customized\":true,\"subject\":\"Space warning\",\"body\":\"b\"},"
                + "\"unlock\":{\"customized\":false},\"notify\":{\"customized\":false}}"));
        assertAnswer(200, "Space warning", call("admin", "GET", "/space/DOC/templates", null));
        call("alice", "POST", "/attachment/2000/lock", "");
        assertAnswer(200, "\"result\":[", call("admin", "GET", "/space/DOC/attachments/locked", null));
        assertAnswer(400, "The space was not found.", call("admin", "GET", "/space/NOPE/timeouts", null));
        assertAnswer(403, "You do not have permission", call("bob", "GET", "/space/DOC/timeouts", null));
    }

    @Test
    void adminSettingsAreSetAndReverted() throws Exception {
        assertAnswer(200, "\"iso\":\"en-GB\"", call("admin", "GET", "/admin/languages", null));
        assertAnswer(200, "", call("admin", "PUT", "/admin/features", "{\"showAttachmentOwners\":false,"
                + "\"enableVisioDocuments\":true,\"enableProjectDocuments\":true,\"smartLocking\":true,\"defaultSpaceEnabled\":true}"));
        assertAnswer(200, "\"showAttachmentOwners\":false", call("admin", "GET", "/admin/features", null));
        assertAnswer(200, "", call("admin", "PUT", "/admin/timeouts", "{\"warningTimeout\":6,\"unlockTimeout\":12,\"useSystemDefaults\":false}"));
        assertAnswer(200, "\"warningTimeout\":6", call("admin", "GET", "/admin/timeouts", null));
        assertAnswer(200, "", call("admin", "PUT", "/admin/templates/en-GB/unlock", "{\"subject\":\"Global unlock\",\"body\":\"b\"}"));
        assertAnswer(200, "Global unlock", call("admin", "GET", "/admin/templates/en-GB/unlock", null));
        assertAnswer(200, "", call("admin", "DELETE", "/admin/templates/en-GB/unlock", null));
        assertAnswer(200, "\"customized\":false", call("admin", "GET", "/admin/templates/en-GB/unlock", null));
        assertAnswer(200, "", call("admin", "PUT", "/admin/globalTemplates/notify", "{\"subject\":\"Everyone\",\"body\":\"b\"}"));
        assertAnswer(200, "Everyone", call("admin", "GET", "/admin/templates/en-GB/notify", null));
        assertAnswer(403, "You do not have permission", call("alice", "GET", "/admin/timeouts", null));
    }

    @Test
    void searchFindsUsersAndGroups() throws Exception {
        HttpResponse<String> users = call("admin", "GET", "/search/user?search=ali&spaceKey=DOC", null);
        assertAnswer(200, "\"name\":\"alice\"", users);
        assertTrue(!users.body().contains("\"name\":\"bob\""), users.body());
        assertAnswer(200, "\"readers\"", call("admin", "GET", "/search/group?search=read&spaceKey=DOC", null));
    }
}
