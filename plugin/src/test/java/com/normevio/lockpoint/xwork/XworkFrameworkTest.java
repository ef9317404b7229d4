package com.normevio.lockpoint.xwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.atlassian.confluence.host.SimplePluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.framework.FrameworkManager;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/**
 * A host reporting a Confluence before 8.0 runs the attachment actions with XWork 1: the licensed
 * plug-in's XWork manager overrides them there and adds its remove-version interceptor, so they
 * refuse a change to another user's locked file; its loss puts Confluence's own actions back.
 */
class XworkFrameworkTest {
    @Test
    void onConfluenceSevenTheLicensedXworkActionsRefuseAnotherUsersLockAndItsLossPutsConfluencesBack() throws Exception {
        String setting = System.getProperty(ConfluenceHost.VERSION_SETTING);
        System.setProperty(ConfluenceHost.VERSION_SETTING, "7.19.17");
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            assertInstanceOf(XworkFrameworkManager.class, host.getComponent(FrameworkManager.class));
            host.getComponent(SpaceAttributesManager.class).setDefaultLockpointEnabled(true);
            HostHttp.send(host, "alice", "GET", "/lockpoint/lock.action?pageId=100&fileName=plan.docx", null);

            HttpResponse<String> refused = HostHttp.send(host, "admin", "POST",
                    "/json/removeattachment.action?pageId=100&fileName=plan.docx", "");
            assertEquals(403, refused.statusCode());
            assertTrue(refused.body().contains("plan.docx is locked by Alice Author."), refused.body());
            assertEquals(403, HostHttp.send(host, "admin", "GET",
                    "/pages/removeattachmentversion.action?pageId=100&fileName=plan.docx&version=1", null).statusCode());

            licences.setPaid(false);
            host.getComponent(SimplePluginLicenseEventRegistry.class).publish(new PluginLicenseEvent());
            assertEquals(200, HostHttp.send(host, "admin", "POST",
                    "/json/removeattachment.action?pageId=100&fileName=plan.docx", "").statusCode());
            assertNull(host.getComponent(MemoryAttachmentManager.class).getAttachment(1000L));
        } finally {
            if (setting == null) {
                System.clearProperty(ConfluenceHost.VERSION_SETTING);
            } else {
                System.setProperty(ConfluenceHost.VERSION_SETTING, setting);
            }
        }
    }
}
