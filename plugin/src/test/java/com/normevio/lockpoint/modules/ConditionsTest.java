package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.SettableAccessModeService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.normevio.lockpoint.PaidLicenseManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Which attachment links each user sees, as the web items' conditions say, over HTTP. */
class ConditionsTest {
    private final HttpClient client = HttpClient.newHttpClient();

    private String call(ConfluenceHost host, String user, String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(method.equals("GET") ? "" : "{\"activeInSpace\":true}"))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private String links(ConfluenceHost host, String user) throws Exception {
        return call(host, user, "GET", "/plugins/webitems?section=system.attachment&attachmentId=1000");
    }

    @Test
    void eachUserSeesTheLinksTheConditionsAllow() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = new ConfluenceHost(Map.of(PluginLicenseManager.class, licences))) {
            host.start(0);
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
