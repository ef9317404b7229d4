/*
 * Collects one space's settings for migration: whether lockpoint is enabled, its lock timeouts,
 * and which users and groups hold its admin permissions, with users and groups translated to cloud
 * form by the exporter. The public entry runs the work in a transaction, and the space lookup
 * opens a nested one through the same template. The result has the shape {admins:{users,groups},
 * timeouts, enabled}.
 */
package com.normevio.lockpoint.migration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.GroupPermission;
import com.normevio.lockpoint.JsonListUtils;
import com.normevio.lockpoint.MigrationDataExporter;
import com.normevio.lockpoint.activeobjects.services.PermissionService;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.services.LockpointSpaceService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import javax.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceDataCollector {
    private static final Logger log = LoggerFactory.getLogger(SpaceDataCollector.class);

    private final TransactionTemplate transactionTemplate;
    private final SpaceAttributesManager spaceAttributesManager;
    private final PermissionService permissionService;
    private final LockpointSpaceService lockpointSpaceService;

    @Inject
    public SpaceDataCollector(@ComponentImport TransactionTemplate transactionTemplate,
                              SpaceAttributesManager spaceAttributesManager,
                              PermissionService permissionService,
                              LockpointSpaceService lockpointSpaceService) {

        this.transactionTemplate = transactionTemplate;
        this.spaceAttributesManager = spaceAttributesManager;
        this.permissionService = permissionService;
        this.lockpointSpaceService = lockpointSpaceService;
    }

    /**
     * cloudId appears only in the log line; the returned object does not contain it.
     */
    public JsonObject migrateOneSpace(final MigrationDataExporter exporter, final String key, final String cloudId) {
        return transactionTemplate.execute(() -> this.migrateSpace(exporter, key, cloudId));
    }

    private JsonObject migrateSpace(final MigrationDataExporter exporter, final String spaceKey, final String cloudId) {
        log.info("Migrating data for space {} (id {})", spaceKey, cloudId);
        final JsonObject spaceJson = new JsonObject();
        final JsonObject timeoutsJson = new JsonObject();
        final JsonObject permissionsJson = new JsonObject();

        // Both nested objects are attached before they are filled, so the early return for a
        // missing space still emits admins and timeouts, as empty objects.
        spaceJson.add("admins", permissionsJson);
        spaceJson.add("timeouts", timeoutsJson);

        final Space space = transactionTemplate.execute(() -> lockpointSpaceService.getSpaceByKey(spaceKey));
        // A missing space does not throw; the caller gets an object whose enabled field is JSON
        // null.
        if (space == null) {
            log.error("Could not find Confluence space: {}", spaceKey);
            spaceJson.add("enabled", Json.NULL);
            return spaceJson;
        }

        //see if lockpoint is enabled in the current space
        final Boolean lockpointEnabledForSpace = spaceAttributesManager.getLockpointEnabled(space);
        // Enabled has three states: true, false, or JSON null when the manager returns null.
        spaceJson.add("enabled", lockpointEnabledForSpace != null ? Json.value(lockpointEnabledForSpace.booleanValue()) : Json.NULL);

        final SpaceTimeoutsTransport timeouts = spaceAttributesManager.getTimeoutsForSpace(space);
        // With no stored timeouts or the defaults flag set, only useSystemDefaults true is
        // written; otherwise the flag is false and both warningTimeout and unlockTimeout follow
        // it.
        if (timeouts == null || timeouts.isUseSystemDefaults()) {
            timeoutsJson.add("useSystemDefaults", true);
        } else {
            timeoutsJson.add("useSystemDefaults", false);
            timeoutsJson.add("warningTimeout", timeouts.getWarningTimeout());
            timeoutsJson.add("unlockTimeout", timeouts.getUnlockTimeout());
        }

        // Permissions are fetched separately by kind, "user" and "group", and each list is mapped
        // by the exporter.
        List userPermissions = permissionService.getPermissionsForSpace(space, "user");
        List groupPermissions = permissionService.getPermissionsForSpace(space, "group");

        // Users become a flat array of mapped keys, while each mapped group becomes an object
        // holding its groupName and groupId.
        permissionsJson.add("users", JsonListUtils.toJsonArray(exporter.mapUserKeys(userPermissions)));
        final List<GroupPermission> mappedGroups = exporter.mapGroups(groupPermissions);
        final JsonArray groupArray = new JsonArray();
        mappedGroups.forEach(group -> {
            final JsonObject groupObj = new JsonObject();
            groupObj.add("groupName", group.getGroupName());
            groupObj.add("groupId", group.getGroupId());
            groupArray.add(groupObj);
        });
        permissionsJson.add("groups", groupArray);

        return spaceJson;
    }
}
