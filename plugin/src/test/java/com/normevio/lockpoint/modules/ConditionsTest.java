package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.SettableAccessModeService;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import org.junit.jupiter.api.Test;

/** Which attachment links each user sees, as the web items' conditions say, over HTTP. */
class ConditionsTest {
    private String call(ConfluenceHost host, String user, String method, String path) throws Exception {
        return HostHttp.send(host, user, method, path, method.equals("GET") ? "" : "{\"activeInSpace\":true}",
                "Content-Type", "application/json").body();
    }

    private String links(ConfluenceHost host, String user) throws Exception {
        return call(host, user, "GET", "/plugins/webitems?section=system.attachment&attachmentId=1000");
    }

    @Test
    void eachUserSeesTheLinksTheConditionsAllow() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            call(host, "admin", "PUT", "/rest/lockpoint/1.0/space/DOC/active");
            assertEquals("[\"lockpoint-lock\"]", links(host, "alice"));

            call(host, "alice", "POST", "/rest/lockpoint/1.0/attachment/1000/lock");
            assertEquals("[\"lockpoint-unlock\"]", links(host, "alice"));
            assertEquals("[\"lockpoint-notify-me\"]", links(host, "bob"));
            assertEquals("[\"lockpoint-force-unlock\",\"lockpoint-notify-me\"]", links(host, "admin"));

            host.getComponent(SettableAccessModeService.class).setReadOnly(true);
            assertEquals("[]", links(host, "alice"));
            host.getComponent(SettableAccessModeService.class).setReadOnly(false);

            call(host, "alice", "POST", "/rest/lockpoint/1.0/attachment/1000/unlock");
            assertEquals("[\"lockpoint-lock\"]", links(host, "admin"));
            assertEquals("[]", links(host, "bob"));
        }
    }
}
