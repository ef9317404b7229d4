package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.normevio.lockpoint.VersionInfo;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** The web resources' data, as a page reads it from the running Confluence. */
class DataProvidersTest {

    @Test
    void theDataProvidersAnswerTheirJson() throws Exception {
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + host.getPort()
                    + "/plugins/webresource-data/com.obrono.plugins.lockpoint:lockpoint-resources.";
            String features = client.send(HttpRequest.newBuilder(URI.create(base + "confluence-features")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(features.contains("\"mvReloadRequired\":true") && features.contains("\"mvDisconnect\":true"), features);
            String admin = client.send(HttpRequest.newBuilder(URI.create(base + "admin-data")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(admin.contains("\"environment\":\"server\"")
                    && admin.contains("\"buildVersion\":\"" + VersionInfo.getVersion() + "\""), admin);
            String refresh = client.send(HttpRequest.newBuilder(URI.create(base + "status-refresh-configuration")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertEquals("{\"previews.version\":\"\"}", refresh);
        }
    }
}
