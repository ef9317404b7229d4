/*
 * Acts as the migration listener that the platform discovers and calls when an app migration
 * starts. It declares the cloud app key and data scopes. On start it logs the transfer and its
 * site containers, builds an exporter from the three data collectors, and uploads the exported
 * JSON as a single app-data object. Cloud feedback is read only after the upload, and a write
 * failure ends the migration with an unchecked exception.
 */
package com.normevio.lockpoint.migration;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.SiteContainerV1;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.normevio.lockpoint.MigrationDataExporter;
import com.eclipsesource.json.JsonObject;

import javax.inject.Inject;
import javax.inject.Named;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService
@Named
public class LockpointCloudMigrationListener implements DiscoverableListener {
    //cloud app key the migrated data is addressed to
    private static final String APP_KEY = "com.example.plugins.lockpoint.local";
    private static final Logger log = LoggerFactory.getLogger(LockpointCloudMigrationListener.class);

    private final SpaceDataCollector spaceDataCollector;
    private final AttachmentDataCollector attachmentDataCollector;
    private final GlobalDataCollector globalDataCollector;

    @Inject
    public LockpointCloudMigrationListener(SpaceDataCollector spaceDataCollector, AttachmentDataCollector attachmentDataCollector, GlobalDataCollector globalDataCollector) {
        this.spaceDataCollector = spaceDataCollector;
        this.attachmentDataCollector = attachmentDataCollector;
        this.globalDataCollector = globalDataCollector;
    }

    @Override
    public String getCloudAppKey() {
        return APP_KEY;
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Builds a new mutable set holding the three requested scopes on every call.
        return Stream.of(AccessScope.APP_DATA_UGC, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway appCloudMigrationGateway, String transferId, MigrationDetailsV1 migrationDetails) {
        log.info("onStartAppMigration: transferId={}, migrationId={}, name={}, confluenceClientKey={}, cloudUrl={}",
                transferId, migrationDetails.getMigrationId(), migrationDetails.getName(),
                migrationDetails.getConfluenceClientKey(), migrationDetails.getCloudUrl());

        // The interface's default handling runs first, before sites are logged or any data is
        // collected.
        DiscoverableListener.super.onStartAppMigration(appCloudMigrationGateway, transferId, migrationDetails);

        logSites(appCloudMigrationGateway, transferId);

        // The exporter is given the gateway, the transfer details and all three collectors;
        // exportData below yields the complete object that gets uploaded.
        final MigrationDataExporter exporter = new MigrationDataExporter(
                appCloudMigrationGateway,
                transferId,
                migrationDetails,
                spaceDataCollector,
                attachmentDataCollector,
                globalDataCollector
        );

        final JsonObject migrateJson = exporter.exportData();

        log.info("Final serialized migration: {}", migrateJson.toString());

        log.info("Uploading data to cloud");
        // Data is written under the label "lockpoint-migration" for this transfer, and
        // try-with-resources closes the stream once writing ends or fails.
        try (OutputStream outputStream = appCloudMigrationGateway.createAppData(transferId, "lockpoint-migration")) {
            final OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            migrateJson.writeTo(writer);
            // The writer buffers encoded characters and is never closed itself, so without this
            // flush the tail of the JSON could stay in the buffer when the stream closes.
            writer.flush();
        } catch (IOException e) {
            log.error("Could not upload data to cloud", e);
            // Rethrowing as unchecked lets the failure leave a listener method whose signature
            // declares no checked exceptions.
            throw new UncheckedIOException("Could not upload data to cloud", e);
        }
        log.info("Upload to cloud complete");

        // Feedback is read only after the upload block completes, and it is logged only when the
        // gateway returns a value.
        final Optional<?> cloudFeedbackIfPresent = appCloudMigrationGateway.getCloudFeedbackIfPresent(transferId);
        if (cloudFeedbackIfPresent.isPresent()) {
            log.info("onStartAppMigration: cloudFeedbackResponse={}", cloudFeedbackIfPresent.get());
        }
    }

    /**
     * Walks every page of site containers for the transfer and logs each container with its
     * selections; it has no effect beyond logging.
     */
    private void logSites(AppCloudMigrationGateway appCloudMigrationGateway, String transferId) {
        PaginatedContainers paginatedContainers = appCloudMigrationGateway.getPaginatedContainers(transferId, ContainerType.Site, 1);
        while (paginatedContainers.next()) {
            final List<ContainerV1> siteContainers = paginatedContainers.getContainers();
            log.info("Site containers = {}", siteContainers);
            for (ContainerV1 container : siteContainers) {
                // The cast matches the Site container type requested above; a container of any
                // other type would throw ClassCastException here.
                final SiteContainerV1 siteContainer = (SiteContainerV1) container;
                log.info(" One site container: {}", siteContainer);
                log.info("   Selections: {}", siteContainer.getSelections());
            }
        }
    }
}
