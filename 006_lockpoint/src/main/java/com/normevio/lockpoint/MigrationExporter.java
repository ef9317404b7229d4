/*
 * Builds one JSON package describing the app's data for a cloud migration. exportAll first pages
 * through the gateway's space containers, then fills "version", "spaceList", "spaces", "locks" and
 * "global" in that order, passing this exporter to each collector so it can call back into the
 * mapping methods. Those methods translate source attachment ids, user keys and group names into
 * cloud identifiers through the gateway, requesting in batches of batchSize and caching single
 * user-key lookups for the exporter's lifetime.
 */
package com.normevio.lockpoint;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationExporter {
    private static final Logger LOG = LoggerFactory.getLogger(MigrationExporter.class);
    private final AppCloudMigrationGateway gateway;
    private final String cloudId;
    private final SpaceDataCollector spaceCollector;
	private final AttachmentDataCollector attachmentCollector;
	private final GlobalDataCollector globalCollector;
	/**
	 * A plain HashMap, one per exporter; only mapUserKey reads and fills it, while mapUserKeys
	 * always goes to the gateway.
	 */
	private final Map<String, String> userKeyCache; 
	private static int batchSize = 100;
	
	public MigrationExporter(
			final AppCloudMigrationGateway gateway, 
			final String cloudId, 
			final MigrationDetailsV1 details,
			final SpaceDataCollector spaceCollector,
			final AttachmentDataCollector attachmentCollector,
			final GlobalDataCollector globalCollector) {
		this.gateway = gateway;
		this.cloudId = cloudId;
		this.spaceCollector = spaceCollector;
		this.attachmentCollector = attachmentCollector;
		this.globalCollector = globalCollector;
		this.userKeyCache = new HashMap<String, String>();
	}
	
	public final JsonObject exportAll() {
		final JsonObject packageData = new JsonObject();
		
		final List<SpaceRef> spaceRefs = this.fetchSpaceRefs();
		
		packageData.add("version", 1);
		packageData.add("spaceList", toSpaceListJson(spaceRefs));
		packageData.add("spaces", this.exportSpaces(spaceRefs));
		packageData.add("locks", this.exportLocks(spaceRefs));
		packageData.add("global", this.exportGlobals());
		
		return packageData;
	}
	
	private static JsonArray toSpaceListJson(final List<SpaceRef> spaceRefs) {
		final JsonArray a = new JsonArray();
		
		spaceRefs.forEach(spaceRef -> a.add(spaceRef.getKey()));
		
		return a;
	}
	
    private JsonObject exportSpaces(final List<SpaceRef> spaceRefs) {
    	final JsonObject spaces = new JsonObject();
    	
        for (SpaceRef ref : spaceRefs) {
        	final String spaceKey = ref.getKey();
        	final String sourceSpaceId = ref.getSourceId();
        	
        	LOG.info("Performing migration for space {}", spaceKey);
        	
        	// A failing space is logged and left out of "spaces" while the loop continues;
        	// exceptions from the locks or globals collectors are not caught and leave exportAll.
        	try {
				spaces.add(spaceKey, this.spaceCollector.migrateOneSpace(this, spaceKey, sourceSpaceId));
			} catch (Exception e) {
				LOG.error("Could not migrate data for space " + spaceKey, e);
			}
        }
        
        return spaces;
    }
    
    private JsonObject exportLocks(final List<SpaceRef> spaceRefs) {
    	// Collecting into a set collapses duplicate source space ids before the lock collector
    	// sees them.
    	final Set<String> sourceSpaceIds = spaceRefs.stream().map(SpaceRef::getSourceId).collect(Collectors.toSet());
    	return this.attachmentCollector.migrateLocks(this, sourceSpaceIds);
    }
    
    private JsonObject exportGlobals() {
    	return this.globalCollector.migrateGlobals(
    			this
    	);
    }
    
    private List<SpaceRef> fetchSpaceRefs() {
        final List<SpaceRef> spaceRefs = new ArrayList<>();
        final int spacePagingSize = 250;
        final PaginatedContainers paginatedContainers = gateway.getPaginatedContainers(cloudId, ContainerType.ConfluenceSpace, spacePagingSize);
        
        // next() must be called before each page of containers is read; the loop ends when the
        // gateway has no further page.
        while (paginatedContainers.next()) {
            final List<ContainerV1> spaces = paginatedContainers.getContainers();
            for (final ContainerV1 space : spaces) {
                // The cast relies on the gateway returning only Confluence space containers for
                // the requested type.
                final String spaceKey = ((ConfluenceSpaceContainerV1)space).getKey();
                final String sourceSpaceId = ((ConfluenceSpaceContainerV1)space).getSourceId();
                spaceRefs.add(new SpaceRef(spaceKey, sourceSpaceId));
            }
        }
        
        return spaceRefs;
    }
    
    public final String mapAttachmentId(final long sourceId) {
        // Attachment ids go to the gateway as plain numbers with no prefix; anything other than
        // exactly one mapped value gives null, and an id the gateway does not map makes
        // fetchIdentityMappings throw IllegalStateException.
        final List<String> result = this.mapIdentityValues("confluence:attachment", "", Collections.singletonList(Long.toString(sourceId)));
        if (result.size() != 1) {
        	return null;
        }
        
        return result.get(0);
    }

    public final String mapUserKey(final String sourceKey) {
        if (sourceKey == null) {
            return null;
        }
        String result = this.userKeyCache.get(sourceKey);
        // A cache hit skips the gateway; only successful single results are stored, so failed
        // lookups are retried on the next call.
        if (result != null) {
        	return result;
        }
        
        final List<String> result2 = mapIdentityValues("identity:user", "confluence.userkey/", Collections.singletonList(sourceKey));
        if (result2.size() != 1) {
        	return null;
        }
        
        result = result2.get(0);
        this.userKeyCache.put(sourceKey, result);
        
        return result;
    }

    public final List<String> mapUserKeys(final List<String> sourceKeys) {
    	return this.mapIdentityValues("identity:user", "confluence.userkey/", sourceKeys);
    }
    
    public final List<IdentityMapping> mapGroups(final List<String> sourceGroupNames) {
		return this.fetchIdentityMappings("identity:group", "identity:group:name/", sourceGroupNames);
    }
    
    private List<String> mapIdentityValues(final String namespace, String prefix, final List<String> sourceIds) {
		final List<IdentityMapping> identityMappings = fetchIdentityMappings(namespace, prefix, sourceIds);

		// Null mapped ids are dropped, so the output can be shorter than the input and positions
		// no longer line up with sourceIds.
		final List<String> sourceIdentityValues = identityMappings.stream()
				.map(IdentityMapping::getMappedId)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
				
		return sourceIdentityValues;
    }
    
    private List<IdentityMapping> fetchIdentityMappings(
    		final String namespace, 
    		String prefix, 
    		final List<String> sourceIds
    ) {
		final Map<String, String> mappings = new HashMap<>();		
		// An empty input returns at once without contacting the gateway.
		if (sourceIds.isEmpty()) {
			LOG.debug("No mappings to request in namespace {}, so skipping request to host", namespace);
			return Collections.emptyList();
		}
		// For example, 250 ids with batchSize 100 give batches of 100, 100 and 50, each sent as
		// one getMappingById request; each batch becomes a set, so duplicates within a batch are
		// requested once.
		final List<List<String>> batches = CompanionEventHelper.partition(batchSize, sourceIds);
		batches.forEach(batch -> {
			final Set<String> identityIds = batch.stream().map(sourceId -> prefix + sourceId).collect(Collectors.toSet());
            mappings.putAll(this.gateway.getMappingById(this.cloudId, namespace, identityIds));
		});
		
		// The output follows input order and keeps duplicates; a single id without a mapping
		// aborts the whole call with IllegalStateException.
		final List<IdentityMapping> result = sourceIds.stream().map(id -> {
			final String mappedTo = mappings.get(prefix + id);
			
			if (mappedTo == null) {
				throw new IllegalStateException("FAILURE mapping due to null mapping provided for: " + prefix + id);
			}
			
			LOG.debug("Mapping {} to {}", prefix + id, mappedTo);
			return new IdentityMapping(id, mappedTo);
		}).collect(Collectors.toList());
		
		if (result.size() != sourceIds.size()) {
			LOG.error("For identity mapping of type {}, input {} entities and output {} entities", prefix, sourceIds.size(), result.size());
		}
		
		return result;
    }
    
}
