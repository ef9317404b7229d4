package com.normevio.lockpoint.xwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.SimplePluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.actions.OverrideAttachFileAction;
import com.normevio.lockpoint.actions.OverrideRemoveAttachmentAction;
import com.normevio.lockpoint.actions.OverrideViewPageAttachmentsAction;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.xwork.interceptors.XworkRemoveAttachmentVersionInterceptor;
import com.opensymphony.xwork.config.ConfigurationManager;
import com.opensymphony.xwork.config.entities.ActionConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * A host reporting a Confluence before 8.0 runs XWork 1: the licensed plug-in's XWork manager
 * overrides the attachment actions in its runtime configuration, and its loss puts them back.
 */
class XworkFrameworkTest {
    /** namespace/action to the classes of the action and its interceptors, as XWork 1 runs it. */
    private static Map<String, List<String>> attachmentActions() {
        Map<String, List<String>> actions = new LinkedHashMap<>();
        for (String action : new String[] {"/pages/viewpageattachments", "/pages/doattachfile", "/pages/attachfile",
                "/pages/removeattachmentversion", "/json/removeattachment", "/json/removeattachmentversion"}) {
            int slash = action.lastIndexOf('/');
            ActionConfig config = ConfigurationManager.getConfiguration().getRuntimeConfiguration()
                    .getActionConfig(action.substring(0, slash), action.substring(slash + 1));
            List<String> classes = new ArrayList<>(List.of(config.getClassName()));
            for (Object interceptor : config.getInterceptors()) {
                classes.add(interceptor.getClass().getName());
            }
            actions.put(action, classes);
        }
        return actions;
    }

    @Test
    void onConfluenceSevenTheLicenceOverridesTheXworkActionsAndItsLossPutsThemBack() throws Exception {
        String setting = System.getProperty(ConfluenceHost.VERSION_SETTING);
        System.setProperty(ConfluenceHost.VERSION_SETTING, "7.19.17");
        PaidLicenseManager licences = new PaidLicenseManager();
        try (ConfluenceHost host = licences.startHost()) {
            assertInstanceOf(XworkFrameworkManager.class, host.getComponent(FrameworkManager.class));
            Map<String, List<String>> original = attachmentActions();

            licences.setPaid(true);
            host.getComponent(SimplePluginLicenseEventRegistry.class).publish(new PluginLicenseEvent());
            Map<String, List<String>> overridden = attachmentActions();
            assertEquals(OverrideViewPageAttachmentsAction.class.getName(), overridden.get("/pages/viewpageattachments").get(0));
            assertEquals(OverrideViewPageAttachmentsAction.class.getName(), overridden.get("/pages/doattachfile").get(0));
            assertEquals(OverrideAttachFileAction.class.getName(), overridden.get("/pages/attachfile").get(0));
            assertEquals(OverrideRemoveAttachmentAction.class.getName(), overridden.get("/json/removeattachment").get(0));
            for (String removeVersion : new String[] {"/pages/removeattachmentversion", "/json/removeattachmentversion"}) {
                List<String> expected = new ArrayList<>(original.get(removeVersion));
                expected.add(XworkRemoveAttachmentVersionInterceptor.class.getName());
                assertEquals(expected, overridden.get(removeVersion));
            }

            licences.setPaid(false);
            host.getComponent(SimplePluginLicenseEventRegistry.class).publish(new PluginLicenseEvent());
            assertEquals(original, attachmentActions());
        } finally {
            if (setting == null) {
                System.clearProperty(ConfluenceHost.VERSION_SETTING);
            } else {
                System.setProperty(ConfluenceHost.VERSION_SETTING, setting);
            }
        }
    }
}
