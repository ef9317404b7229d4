package com.normevio.lockpoint.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.host.AppMigrationRunner;
import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.host.MemoryAppCloudMigrationGateway;
import com.atlassian.confluence.host.SeedUserAccessor;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.normevio.lockpoint.PaidLicenseManager;
import com.normevio.lockpoint.activeobjects.services.LockService;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.integration.LockpointIntegrationService;
import com.normevio.lockpoint.locks.LockManager;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CloudMigrationTest {
    private static final String CLOUD = "https://cloud.example.com";

    private static JsonObject exported(ConfluenceHost host, String transferId) {
        byte[] data = host.getComponent(MemoryAppCloudMigrationGateway.class).getAppData(transferId, "lockpoint-migration");
        return Json.parse(new String(data, StandardCharsets.UTF_8)).asObject();
    }

    private static String cloudId(ConfluenceHost host, String transferId, String namespace, String id) {
        return host.getComponent(MemoryAppCloudMigrationGateway.class)
                .getMappingById(transferId, namespace, Set.of(id)).get(id);
    }

    private static void as(ConfluenceHost host, String name) {
        AuthenticatedUserThreadLocal.set(host.getComponent(SeedUserAccessor.class).getUserByName(name));
    }

    @Test
    void migrationOfTwoSpacesExportsTheStoredSettingsAndLocks() throws Exception {
        PaidLicenseManager licences = new PaidLicenseManager();
        licences.setPaid(true);
        try (ConfluenceHost host = licences.startHost()) {
            SpaceAttributesManager settings = host.getComponent(SpaceAttributesManager.class);
            Space doc = host.getComponent(SpaceManager.class).getSpace("DOC");
            Space team = host.getComponent(SpaceManager.class).getSpace("TEAM");
            settings.setDefaultLockpointEnabled(true);
            settings.setDefaultTimeouts(new SpaceTimeoutsTransport(24, 72, true));
            settings.setTimeoutsForSpace(doc, new SpaceTimeoutsTransport(5, 10, false));
            host.getComponent(PermissionService.class).setPermissionsForSpace(doc, "user", List.of("key-alice"));
            host.getComponent(PermissionService.class).setPermissionsForSpace(doc, "group", List.of("confluence-users"));
            LockpointIntegrationService locking = host.getComponent(LockpointIntegrationService.class);
            as(host, "alice");
            assertTrue(locking.lockAttachment(new MockHttpServletRequest(), "confluence", 1000L).getSuccess());
            as(host, "bob");
            host.getComponent(LockManager.class).addNotification(
                    host.getComponent(LockService.class).getLock(1000L), AuthenticatedUserThreadLocal.get());
            as(host, "admin");
            assertTrue(locking.lockAttachment(new MockHttpServletRequest(), "confluence", 2000L).getSuccess());
            // Locks of a space where Lockpoint is off stay behind.
            settings.setLockpointEnabled(team, false);

            String transferId = host.getComponent(AppMigrationRunner.class).migrate(CLOUD, "DOC", "TEAM");

            JsonObject json = exported(host, transferId);
            assertEquals(Json.parse("[\"DOC\",\"TEAM\"]"), json.get("spaceList"));
            assertEquals(Json.parse("{\"enabledDefault\":true,\"timeouts\":{\"warningTimeout\":24,\"unlockTimeout\":72}}"),
                    json.get("global"));
            JsonObject docJson = json.get("spaces").asObject().get("DOC").asObject();
            assertTrue(docJson.get("enabled").isNull());
            assertEquals(Json.parse("{\"useSystemDefaults\":false,\"warningTimeout\":5,\"unlockTimeout\":10}"),
                    docJson.get("timeouts"));
            String alice = cloudId(host, transferId, "identity:user", "confluence.userkey/key-alice");
            assertEquals(Json.array(alice), docJson.get("admins").asObject().get("users"));
            JsonObject group = docJson.get("admins").asObject().get("groups").asArray().get(0).asObject();
            assertEquals("confluence-users", group.getString("groupName", null));
            assertEquals(cloudId(host, transferId, "identity:group", "identity:group:name/confluence-users"),
                    group.getString("groupId", null));
            JsonObject teamJson = json.get("spaces").asObject().get("TEAM").asObject();
            assertFalse(teamJson.getBoolean("enabled", true));
            assertEquals(Json.parse("{\"useSystemDefaults\":true}"), teamJson.get("timeouts"));

            JsonObject locks = json.get("locks").asObject();
            assertEquals(List.of(cloudId(host, transferId, "confluence:attachment", "1000")), locks.names());
            JsonObject lock = locks.get(locks.names().get(0)).asObject();
            assertEquals(alice, lock.getString("owner", null));
            assertEquals(host.getComponent(LockService.class).getLock(1000L).getLockModel().getLockedDate(),
                    lock.getLong("lockDate", 0));
            assertEquals(Json.array(cloudId(host, transferId, "identity:user", "confluence.userkey/key-bob")),
                    lock.get("notifications"));
            assertFalse(lock.getBoolean("warningSent", true));
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Test
    void migrationWithNothingStoredExportsTheEmptyForms() throws Exception {
        try (ConfluenceHost host = new ConfluenceHost()) {
            host.start(0);

            String transferId = host.getComponent(AppMigrationRunner.class).migrate(CLOUD, "DOC", "TEAM");

            JsonObject json = exported(host, transferId);
            JsonObject empty = Json.parse("{\"admins\":{\"users\":[],\"groups\":[]},"
                    + "\"timeouts\":{\"useSystemDefaults\":true},\"enabled\":null}").asObject();
            assertEquals(empty, json.get("spaces").asObject().get("DOC"));
            assertEquals(empty, json.get("spaces").asObject().get("TEAM"));
            assertTrue(json.get("locks").asObject().isEmpty());
            SpaceAttributesManager settings = host.getComponent(SpaceAttributesManager.class);
            JsonObject global = json.get("global").asObject();
            assertEquals(settings.getDefaultLockpointEnabled(), global.getBoolean("enabledDefault", false));
            assertEquals(settings.getDefaultTimeouts().getWarningTimeout(),
                    global.get("timeouts").asObject().getLong("warningTimeout", 0));
            assertEquals(settings.getDefaultTimeouts().getUnlockTimeout(),
                    global.get("timeouts").asObject().getLong("unlockTimeout", 0));
        }
    }
}
