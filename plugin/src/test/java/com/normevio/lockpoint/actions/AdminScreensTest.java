package com.normevio.lockpoint.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class AdminScreensTest {
    private static final Pattern FORM = Pattern.compile("data-rest=\"([^\"]+)\"");

    /** The REST address the screen's timeouts form reads and saves, as its script does. */
    private static String timeoutsForm(String screen) {
        Matcher form = FORM.matcher(screen);
        while (form.find()) {
            if (form.group(1).endsWith("/timeouts")) {
                return form.group(1);
            }
        }
        throw new AssertionError("no timeouts form in " + screen);
    }

    @Test
    void adminScreensRenderForTheirAdministratorsAndSaveThroughTheirForms() throws Exception {
        try (ConfluenceHost host = PaidLicenseManager.startPaidHost()) {
            HttpResponse<String> admin = HostHttp.send(host, "admin", "GET", "/admin/lockpoint/configure.action", null);
            assertEquals(200, admin.statusCode());
            assertTrue(admin.body().contains("Lock timeouts"));
            assertEquals(403, HostHttp.send(host, "alice", "GET", "/admin/lockpoint/configure.action", null).statusCode());

            String form = timeoutsForm(admin.body());
            HttpResponse<String> saved = HostHttp.send(host, "admin", "PUT", form,
                    "{\"warningTimeout\":5,\"unlockTimeout\":10}", "Content-Type", "application/json");
            assertEquals(200, saved.statusCode());
            assertTrue(saved.body().contains("The timeouts were updated."));
            assertTrue(HostHttp.send(host, "admin", "GET", form, null).body().contains("\"unlockTimeout\":10"));
            assertEquals(400, HostHttp.send(host, "admin", "PUT", form,
                    "{\"warningTimeout\":\"soon\",\"unlockTimeout\":10}", "Content-Type", "application/json").statusCode());

            HttpResponse<String> space = HostHttp.send(host, "admin", "GET", "/spaces/lockpoint/configure.action?key=DOC", null);
            assertEquals(200, space.statusCode());
            assertTrue(space.body().contains("Lockpoint - Documentation"));
            assertTrue(timeoutsForm(space.body()).endsWith("/rest/lockpoint/1.0/space/DOC/timeouts"));
            assertEquals(403, HostHttp.send(host, "bob", "GET", "/spaces/lockpoint/configure.action?key=DOC", null).statusCode());
            assertEquals(403, HostHttp.send(host, "admin", "GET", "/spaces/lockpoint/configure.action?key=NOPE", null).statusCode());
        }
    }

    @Test
    void resetBandanaScreenClearsThePluginsStoredSettings() throws Exception {
        try (ConfluenceHost host = PaidLicenseManager.startPaidHost()) {
            BandanaManager bandana = host.getComponent(BandanaManager.class);
            ConfluenceBandanaContext global = new ConfluenceBandanaContext();
            bandana.setValue(global, "com.obrono.plugins.lockpoint.GlobalPluginData", "old");
            bandana.setValue(global, "other.plugin.key", "kept");

            assertEquals(403, HostHttp.send(host, "alice", "GET", "/admin/lockpoint/resetbandana.action", null).statusCode());
            assertEquals("old", bandana.getValue(global, "com.obrono.plugins.lockpoint.GlobalPluginData"));
            HttpResponse<String> reset = HostHttp.send(host, "admin", "GET", "/admin/lockpoint/resetbandana.action", null);
            assertEquals(200, reset.statusCode());
            assertTrue(reset.body().contains("The stored settings were reset."));
            assertEquals(null, bandana.getValue(global, "com.obrono.plugins.lockpoint.GlobalPluginData"));
            assertEquals("kept", bandana.getValue(global, "other.plugin.key"));
        }
    }
}
