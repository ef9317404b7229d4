/*
 * Assembles the JSON document for a cloud migration: it lists the spaces in the migration through
 * the gateway, then has the space, attachment and global collectors produce per-space, lock and
 * global data. The collectors receive this exporter, so they can use its mapping methods, which
 * translate Confluence attachment IDs, user keys and group names into cloud IDs by querying the
 * gateway in batches of batchSize. Single user-key lookups are cached for the exporter's lifetime.
 */
package com.normevio.lockpoint;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.normevio.lockpoint.migration.AttachmentDataCollector;
import com.normevio.lockpoint.migration.GlobalDataCollector;
import com.normevio.lockpoint.migration.SpaceDataCollector;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationDataExporter {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationDataExporter.class);

    private final AppCloudMigrationGateway gateway;
    private final String cloudSiteId;
    private final MigrationDetailsV1 migrationDetails;
    private final SpaceDataCollector spaceDataCollector;
    private final AttachmentDataCollector attachmentDataCollector;
    private final GlobalDataCollector globalDataCollector;
    /**
     * Filled and read only by mapUserKey; mapUserKeys neither consults nor fills it.
     */
    private final Map<String, String> userKeyToAccountId;
    /**
     * Largest number of IDs sent in one getMappingById call; it is static, so every exporter
     * shares it.
     */
    private static int batchSize = 100;

    public MigrationDataExporter(AppCloudMigrationGateway gateway,
                                 String cloudSiteId,
                                 MigrationDetailsV1 migrationDetails,
                                 SpaceDataCollector spaceDataCollector,
                                 AttachmentDataCollector attachmentDataCollector,
                                 GlobalDataCollector globalDataCollector) {
        this.gateway = gateway;
        this.cloudSiteId = cloudSiteId;
        this.migrationDetails = migrationDetails;
        this.spaceDataCollector = spaceDataCollector;
        this.attachmentDataCollector = attachmentDataCollector;
        this.globalDataCollector = globalDataCollector;
        this.userKeyToAccountId = new HashMap<>();
    }

    public final JsonObject exportData() {
        var result = new JsonObject();
        // The spaces are listed once, and that one list drives spaceList, spaces and locks, so all
        // three sections cover the same spaces.
        var spaceKeys = listSpaces();

        result.add("version", 1);
        result.add("spaceList", spaceListToJson(spaceKeys));
        result.add("spaces", migrateSpaces(spaceKeys));
        result.add("locks", migrateLocks(spaceKeys));
        result.add("global", migrateGlobals());

        return result;
    }

    private static JsonArray spaceListToJson(List<SpaceIdentifier> list) {
        var array = new JsonArray();
        list.forEach(space -> array.add(space.getSpaceKey()));
        return array;
    }

    private JsonObject migrateSpaces(List<SpaceIdentifier> spaceIdentifiers) {
        var result = new JsonObject();
        for (var spaceIdentifier : spaceIdentifiers) {
            var confluenceSpaceKey = spaceIdentifier.getSpaceKey();
            var sourceId = spaceIdentifier.getSourceId();
            LOG.info("Performing migration for space {}", confluenceSpaceKey);
            // A failure in one space is logged and that space is left out instead of aborting the
            // whole export.
            try {
                result.add(confluenceSpaceKey, spaceDataCollector.migrateOneSpace(this, confluenceSpaceKey, sourceId));
            } catch (Exception e) {
                LOG.error("Could not migrate data for space " + confluenceSpaceKey, e);
            }
        }
        return result;
    }

    private JsonObject migrateLocks(List<SpaceIdentifier> spaceIdentifiers) {
        // Lock migration receives source IDs rather than space keys, gathered into a set so
        // duplicates collapse.
        var spaceIds = spaceIdentifiers.stream().map(SpaceIdentifier::getSourceId).collect(Collectors.toSet());
        return attachmentDataCollector.migrateLocks(this, spaceIds);
    }

    private JsonObject migrateGlobals() {
        return globalDataCollector.migrateGlobals(this);
    }

    private List<SpaceIdentifier> listSpaces() {
        var result = new ArrayList<SpaceIdentifier>();
        // Pages of 250 are fetched as next() advances until it returns false; each container is
        // cast to a space container, so any other type throws ClassCastException.
        var paginatedSpaces = gateway.getPaginatedContainers(cloudSiteId,
            ContainerType.ConfluenceSpace, 250);
        while (paginatedSpaces.next()) {
            for (var containerV1 : paginatedSpaces.getContainers()) {
                var space = (ConfluenceSpaceContainerV1) containerV1;
                var confluenceSpaceKey = space.getKey();
                var sourceId = space.getSourceId();
                result.add(new SpaceIdentifier(confluenceSpaceKey, sourceId));
            }
        }
        return result;
    }

    // This method maps the Confluence attachment ID of the specified attachment to a Cloud ID.
    // The return value is null if the mapping does not yield exactly one ID.
    public final String mapAttachmentId(long attachmentId) {

        String migrationMappingNamespace = "confluence:attachment";
        // Attachment IDs are looked up without a prefix, unlike user keys and group names.
        String idPrefix = "";

        // An attachment with no mapping makes this call throw IllegalStateException rather than
        // return null.
        var ids = mapIdentities(migrationMappingNamespace, idPrefix, Collections.singletonList(Long.toString(attachmentId)));

        if (ids.size() != 1) {
            return null;
        }
        return ids.get(0);
    }

    // This method maps a Confluence user key to a Cloud account ID, caching the result.
    // The return value is null for a null key or if the mapping does not yield exactly one ID.
    public final String mapUserKey(String userKey) {

        if (userKey == null) {
            return null;
        }

        String cachedAccountId = userKeyToAccountId.get(userKey);

        if (cachedAccountId != null) {
            return cachedAccountId;
        }

        String migrationMappingNamespace = "identity:user";
        String idPrefix = "confluence.userkey/";

        // For example, key abc is requested as confluence.userkey/abc; a missing mapping throws
        // IllegalStateException, so nothing is cached for that key.
        List<String> ids = mapIdentities(migrationMappingNamespace, idPrefix, Collections.singletonList(userKey));

        if (ids.size() == 1) {
            String accountId = ids.get(0);
            userKeyToAccountId.put(userKey, accountId);
            return accountId;
        }

        return null;
    }

    // This method maps a list of Confluence user keys to a list of Cloud account IDs.
    public final List<String> mapUserKeys(List<String> userKeys) {

        String migrationMappingNamespace = "identity:user";
        String idPrefix = "confluence.userkey/";

        // Output follows input order, duplicates included, and these results are not cached.
        return mapIdentities(migrationMappingNamespace, idPrefix, userKeys);
    }

    // This method maps a list of Confluence group names to Cloud group IDs.
    public final List<GroupPermission> mapGroups(List<String> groupNames) {
        String migrationMappingNamespace = "identity:group";
        String idPrefix = "identity:group:name/";

        // Each result pairs an input group name with its mapped cloud ID.
        return fetchIdentityMappings(migrationMappingNamespace, idPrefix, groupNames);
    }

    // This method performs a bulk mapping of Confluence IDs to Cloud IDs, using the specified namespace
    // and ID prefix. Null Cloud IDs are omitted from the output list.
    private List<String> mapIdentities(String namespace, String idPrefix, List<String> confluenceIds) {

        List<GroupPermission> identityMappings = fetchIdentityMappings(namespace, idPrefix, confluenceIds);

        return identityMappings.stream().map(GroupPermission::getCloudId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    // Requests the mappings in batches; an ID without a mapping causes an IllegalStateException.
    private List<GroupPermission> fetchIdentityMappings(String namespace, String idPrefix, List<String> confluenceIds) {

        // Gathers the responses of all batches so the final pass can find each input ID whichever
        // batch returned it.
        HashMap<String, String> confluenceIdCloudIdMap = new HashMap<>();

        // Empty input returns early without calling the gateway.
        if (confluenceIds.isEmpty()) {
            LOG.debug("No mappings to request in namespace {}, so skipping request to host", namespace);
            return Collections.emptyList();
        }

        // With batchSize 100, 250 IDs become three requests of 100, 100 and 50.
        List<List<String>> partitions = JsonListUtils.partitionList(batchSize, confluenceIds);

        partitions.forEach(batch -> {
            // Each batch is sent as a set of prefixed IDs, and the response is later looked up by
            // that prefixed form.
            var prefixedIds = batch.stream().map(id -> idPrefix + id).collect(Collectors.toSet());
            confluenceIdCloudIdMap.putAll(gateway.getMappingById(cloudSiteId, namespace, prefixedIds));
        });

        final List<GroupPermission> result = confluenceIds.stream().map(confluenceId -> {
            var prefixedId = idPrefix + confluenceId;
            var cloudId = confluenceIdCloudIdMap.get(prefixedId);
            // Any unmapped input aborts the whole call, so no partial list is returned.
            if (cloudId == null)
                throw new IllegalStateException("FAILURE mapping due to null mapping provided for: " + idPrefix + confluenceId);
            LOG.debug("Mapping {} to {}", prefixedId, cloudId);
            return new GroupPermission(confluenceId, cloudId);
        }).collect(Collectors.toList());

        if (result.size() != confluenceIds.size()) {
            LOG.error("For identity mapping of type {}, input {} entities and output {} entities",
                idPrefix, confluenceIds.size(), result.size());
        }

        return result;
    }
}
