package com.normevio.lockpoint.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.HostApplicationProperties;
import com.atlassian.confluence.host.MemoryAttachmentManager;
import com.atlassian.confluence.host.MemoryBandanaManager;
import com.atlassian.confluence.host.MemoryDarkFeaturesManager;
import com.atlassian.confluence.host.MemoryPluginAccessor;
import com.atlassian.confluence.host.SeedPlugin;
import com.atlassian.confluence.host.SeedUserAccessor;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.HostHttp;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.modules.conditions.ConditionCanAccessEditInAppLink;
import com.normevio.lockpoint.modules.conditions.ConditionCanAccessGliffyLink;
import com.normevio.lockpoint.modules.conditions.ConditionCanAccessOfficeLinks;
import com.normevio.lockpoint.modules.conditions.ConditionCanAccessPropertiesLink;
import com.normevio.lockpoint.modules.conditions.ConditionCanAccessRemoveLink;
import com.normevio.lockpoint.modules.conditions.ConditionEditInOfficeSupported;
import com.normevio.lockpoint.modules.conditions.ConditionIsLockpointAdministrator;
import com.normevio.lockpoint.modules.conditions.ConditionIsPriorToGliffyVersion;
import com.normevio.lockpoint.modules.conditions.ConditionIsPriorToOfficeConnectorVersion;
import com.normevio.lockpoint.modules.conditions.ConditionMarketplaceBuildNumber;
import com.normevio.lockpoint.modules.conditions.ConditionPermissionOfficeLink;
import com.normevio.lockpoint.modules.conditions.ConditionShowGliffyInOwnWindow;
import com.normevio.lockpoint.modules.conditions.ConfluenceVersionCondition;
import com.normevio.lockpoint.modules.conditions.UrlReadingConditionMarketplaceBuildNumber;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The conditions that answer from the other plug-ins' versions, the Confluence version and build
 * number, and the Office and Gliffy links: made by the host as it makes a web item's conditions,
 * given its params, and asked with the context the host builds for an attachment.
 */
class VersionConditionsTest {
    private static final String OFFICE = "com.atlassian.confluence.extra.officeconnector";
    private static final String GLIFFY = "com.gliffy.integration.confluence";
    private static ConfluenceHost host;
    private static MemoryPluginAccessor plugins;

    @BeforeAll
    static void start() throws Exception {
        host = PaidLicenseManager.startPaidHost();
        plugins = host.getComponent(MemoryPluginAccessor.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** The condition as a web item declares it: made by the host, then given its params. */
    private static Condition condition(Class<? extends Condition> type, String... params) {
        Condition condition = host.create(type);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        condition.init(map);
        return condition;
    }

    private static boolean shown(Condition condition) {
        return condition.shouldDisplay(new HashMap<>());
    }

    /** Which seed users the condition shows the attachment's link to. */
    private static String shownTo(Condition condition, Attachment attachment) {
        Map<String, Object> context = new HashMap<>();
        context.put("attachment", attachment);
        context.put("page", attachment.getContainer());
        List<String> users = new ArrayList<>();
        for (String user : List.of("admin", "alice", "bob")) {
            AuthenticatedUserThreadLocal.set(host.getComponent(SeedUserAccessor.class).getUserByName(user));
            context.put("user", AuthenticatedUserThreadLocal.get());
            if (condition.shouldDisplay(context)) {
                users.add(user);
            }
        }
        AuthenticatedUserThreadLocal.set(null);
        return users.toString();
    }

    @Test
    void pluginVersionConditionsCompareTheInstalledVersionOnEachCall() {
        Condition prior = condition(ConditionIsPriorToOfficeConnectorVersion.class, "version", "10.0");
        Condition inverted = condition(ConditionIsPriorToOfficeConnectorVersion.class, "version", "10.0", "invert", "true");
        plugins.install(new SeedPlugin(OFFICE, "9.8.1"));
        assertTrue(shown(prior));
        assertFalse(shown(inverted));
        plugins.install(new SeedPlugin(OFFICE, "10.0"));
        assertFalse(shown(prior));
        assertTrue(shown(inverted));
        // A version that does not parse is never prior, so the inverted condition shows.
        plugins.install(new SeedPlugin(OFFICE, "beta"));
        assertFalse(shown(prior));
        assertTrue(shown(inverted));
        // Gliffy's condition asks the seeded Gliffy (10.2.1).
        assertTrue(shown(condition(ConditionIsPriorToGliffyVersion.class, "version", "10.3")));
        assertFalse(shown(condition(ConditionIsPriorToGliffyVersion.class, "version", "10.2.1")));
        assertThrows(PluginParseException.class, () -> condition(ConditionIsPriorToGliffyVersion.class, "version", "ten"));
    }

    @Test
    void editInOfficeFollowsOfficeConnectorBeforeSevenOrTheDarkFeatureOutsideConfluenceSevenZero() {
        MemoryDarkFeaturesManager darkFeatures = host.getComponent(MemoryDarkFeaturesManager.class);
        HostApplicationProperties confluence = host.getComponent(HostApplicationProperties.class);
        plugins.install(new SeedPlugin(OFFICE, "6.2.0"));
        assertTrue(shown(condition(ConditionEditInOfficeSupported.class)));
        plugins.install(new SeedPlugin(OFFICE, "10.0.3"));
        Condition current = condition(ConditionEditInOfficeSupported.class);
        assertFalse(shown(current));
        darkFeatures.enable("enable.legacy.edit.in.office");
        try {
            assertTrue(shown(current));
            confluence.setVersion("7.0.5");
            assertFalse(shown(condition(ConditionEditInOfficeSupported.class)));
        } finally {
            darkFeatures.disable("enable.legacy.edit.in.office");
            confluence.setVersion("8.5.4");
        }
    }

    @Test
    void confluenceVersionAndBuildNumberConditionsKeepTheirBounds() {
        assertTrue(shown(condition(ConfluenceVersionCondition.class, "version", "8.5")));
        assertFalse(shown(condition(ConfluenceVersionCondition.class, "version", "8.6")));
        String build = host.getComponent(HostApplicationProperties.class).getBuildNumber();
        String before = Integer.toString(Integer.parseInt(build) - 1);
        String after = Integer.toString(Integer.parseInt(build) + 1);
        assertTrue(shown(condition(ConditionMarketplaceBuildNumber.class, "minBuildNumber", build, "maxBuildNumber", build)));
        assertFalse(shown(condition(ConditionMarketplaceBuildNumber.class, "minBuildNumber", after)));
        assertFalse(shown(condition(ConditionMarketplaceBuildNumber.class, "maxBuildNumber", before)));
        // A bound that is no number is no bound.
        assertTrue(shown(condition(ConditionMarketplaceBuildNumber.class, "minBuildNumber", "next")));
        UrlReadingConditionMarketplaceBuildNumber urlReading = host.create(UrlReadingConditionMarketplaceBuildNumber.class);
        urlReading.init(Map.of("minBuildNumber", after));
        assertFalse(urlReading.shouldDisplay(null));
    }

    @Test
    void officeAndGliffyLinksNeedTheirPluginAndTheLocksAllowTheLinks() throws Exception {
        Attachment plan = host.getComponent(MemoryAttachmentManager.class).getAttachment(1000);
        Attachment diagram = new Attachment();
        diagram.setFileName("flow.gliffy");
        diagram.setMediaType("application/gliffy+json");
        diagram.setContainer(plan.getContainer());
        diagram.setSpace(((Page) plan.getContainer()).getSpace());
        host.getComponent(MemoryAttachmentManager.class).saveAttachment(diagram, null,
                new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        Condition office = condition(ConditionCanAccessOfficeLinks.class);
        Condition gliffy = condition(ConditionCanAccessGliffyLink.class);
        Condition editInApp = condition(ConditionCanAccessEditInAppLink.class);
        Condition remove = condition(ConditionCanAccessRemoveLink.class);
        Condition properties = condition(ConditionCanAccessPropertiesLink.class);
        HostHttp.send(host, "admin", "PUT", "/rest/lockpoint/1.0/space/DOC/active", "{\"activeInSpace\":true}",
                "Content-Type", "application/json");

        // Unlocked in a Lockpoint space: the Gliffy and properties links wait for a lock owner.
        assertEquals("[admin, alice, bob]", shownTo(office, plan));
        assertEquals("[admin, alice, bob]", shownTo(editInApp, plan));
        assertEquals("[]", shownTo(gliffy, diagram));
        assertEquals("[]", shownTo(properties, plan));

        for (long id : new long[] {1000, diagram.getId()}) {
            HostHttp.send(host, "alice", "POST", "/rest/lockpoint/1.0/attachment/" + id + "/lock", "");
        }
        assertEquals("[alice]", shownTo(office, plan));
        assertEquals("[alice]", shownTo(editInApp, plan));
        assertEquals("[alice]", shownTo(remove, plan));
        assertEquals("[alice]", shownTo(properties, plan));
        assertEquals("[alice]", shownTo(gliffy, diagram));
        assertEquals("[]", shownTo(gliffy, plan));
        assertEquals("[admin, alice]", shownTo(condition(ConditionPermissionOfficeLink.class), plan));
        assertEquals("[admin]", shownTo(condition(ConditionIsLockpointAdministrator.class), plan));

        plugins.disable(OFFICE);
        plugins.disable(GLIFFY);
        try {
            assertEquals("[]", shownTo(office, plan));
            assertEquals("[]", shownTo(gliffy, diagram));
        } finally {
            plugins.enable(OFFICE);
            plugins.enable(GLIFFY);
        }
        Condition ownWindow = condition(ConditionShowGliffyInOwnWindow.class);
        assertFalse(shown(ownWindow));
        host.getComponent(MemoryBandanaManager.class).setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT,
                GLIFFY + ".KEY_EDITOR_OWN_WINDOW", true);
        assertTrue(shown(ownWindow));
    }
}
