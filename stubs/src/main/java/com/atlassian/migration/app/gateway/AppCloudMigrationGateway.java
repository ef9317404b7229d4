/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** What a listener asks of the migration it takes part in, by the migration's transfer id. */
public interface AppCloudMigrationGateway {
    /** A stream for the app's data of the transfer, sent to the cloud under the label when closed. */
    OutputStream createAppData(String transferId, String label);

    /** The cloud's answer to the app's data, if it gave one. */
    Optional<Object> getCloudFeedbackIfPresent(String transferId);

    /** The transfer's containers of the type, in pages of the size. */
    PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize);

    /** The cloud ids of the migrated entities of the namespace, by their server ids; unmapped ids are left out. */
    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);
}
