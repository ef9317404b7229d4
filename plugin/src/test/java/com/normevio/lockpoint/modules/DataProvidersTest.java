package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.VersionInfo;
import org.junit.jupiter.api.Test;

/** The web resources' data, as a page reads it from the running Confluence. */
class DataProvidersTest {

    @Test
    void theDataProvidersAnswerTheirJson() throws Exception {
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);
            String base = "/plugins/webresource-data/com.obrono.plugins.lockpoint:lockpoint-resources.";
            String features = HostHttp.send(host, null, "GET", base + "confluence-features", null).body();
            assertTrue(features.contains("\"mvReloadRequired\":true") && features.contains("\"mvDisconnect\":true"), features);
            String admin = HostHttp.send(host, null, "GET", base + "admin-data", null).body();
            assertTrue(admin.contains("\"environment\":\"server\"")
                    && admin.contains("\"buildVersion\":\"" + VersionInfo.getVersion() + "\""), admin);
            String refresh = HostHttp.send(host, null, "GET", base + "status-refresh-configuration", null).body();
            assertEquals("{\"previews.version\":\"\"}", refresh);
        }
    }
}
