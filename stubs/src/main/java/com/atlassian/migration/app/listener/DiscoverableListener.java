/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;

/** An app's part in a cloud migration, found among the services the app exports. */
public interface DiscoverableListener {
    /** The key of the cloud app that receives the app's data. */
    String getCloudAppKey();

    Set<AccessScope> getDataAccessScopes();

    /** Called when a migration starts; an app that does not take part does nothing. */
    default void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId,
                                     MigrationDetailsV1 migrationDetails) {
    }
}
