package com.normevio.lockpoint.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.CountingWebInterfaceManager;
import com.atlassian.confluence.host.SimplePluginLicenseEventRegistry;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.xrefs.PluginLinksManager;
import com.normevio.lockpoint.xrefs.PluginXrefManager;
import com.opensymphony.xwork2.config.ConfigurationManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class StartupAndShutdownTest {
    private static final String KEY = "com.obrono.plugins.lockpoint";

    private static String viewAttachmentsActionClass() {
        return ContainerManager.getComponent("strutsConfigurationManager", ConfigurationManager.class)
                .getConfiguration().getRuntimeConfiguration()
                .getActionConfig("/pages", "viewpageattachments").getClassName();
    }

    private static void assertOn(ConfluenceHost host, boolean on) {
        assertEquals(on, host.getComponent(PluginState.class).getFinalInitPerformed());
        assertEquals(on, host.getComponent(PluginXrefManager.class).isPluginEnabled(KEY));
        assertEquals(on ? 3 : 0, host.getComponent(PluginLinksManager.class).getLinksToHide().size());
        assertEquals(on, viewAttachmentsActionClass().equals(OverrideViewPageAttachmentsAction.class.getName()));
    }

    @Test
    void withoutALicenceThePluginStartsOffAndSaysWhyOnce() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);
            host.getComponent(StartupAndShutdown.class).finalInit();
            assertOn(host, false);
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertEquals(text.indexOf("The license check failed"), text.lastIndexOf("The license check failed"));
        assertTrue(text.contains("The license check failed"));
    }

    @Test
    void aLicenceChangeStartsThePluginAndItsLossStandsItDown() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        try (ConfluenceHost host = licences.startHost()) {
            assertOn(host, false);
            int refreshes = host.getComponent(CountingWebInterfaceManager.class).getRefreshCount();

            licences.setPaid(true);
            host.getComponent(SimplePluginLicenseEventRegistry.class).publish(new PluginLicenseEvent());
            assertOn(host, true);
            assertTrue(host.getComponent(CountingWebInterfaceManager.class).getRefreshCount() > refreshes);

            licences.setPaid(false);
            host.getComponent(SimplePluginLicenseEventRegistry.class).publish(new PluginLicenseEvent());
            assertOn(host, false);
        }
    }

    @Test
    void disablingThePluginStandsItDown() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            assertOn(host, true);
            host.disablePlugin();
            assertOn(host, false);
        }
    }
}
