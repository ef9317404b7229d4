/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.SiteContainerV1;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confluence's cloud migration of apps: the migration listeners that installed plug-ins export,
 * each started on a migration of the chosen spaces (one transfer through the gateway: the site and
 * the spaces as containers).
 */
public class AppMigrationRunner {
    private static final Logger log = LoggerFactory.getLogger(AppMigrationRunner.class);

    private final MemoryAppCloudMigrationGateway gateway;
    private final MemorySpaceManager spaces;
    private final String clientKey = UUID.randomUUID().toString();
    private final List<DiscoverableListener> listeners = new CopyOnWriteArrayList<>();

    public AppMigrationRunner(MemoryAppCloudMigrationGateway gateway, MemorySpaceManager spaces) {
        this.gateway = gateway;
        this.spaces = spaces;
    }

    public void addListeners(Collection<? extends DiscoverableListener> found) {
        listeners.addAll(found);
    }

    /** Migrates the spaces of the keys to the cloud site at the URL; the transfer's id. */
    public String migrate(String cloudUrl, String... spaceKeys) {
        List<ContainerV1> containers = new ArrayList<>();
        containers.add(new SiteContainerV1(Set.of(spaceKeys)));
        for (String key : spaceKeys) {
            Space space = spaces.getSpace(key);
            if (space == null) {
                throw new IllegalArgumentException("No space " + key);
            }
            containers.add(new ConfluenceSpaceContainerV1(key, Long.toString(space.getId())));
        }
        String transferId = gateway.addTransfer(containers);
        MigrationDetailsV1 details = new MigrationDetailsV1(UUID.randomUUID().toString(),
                "Migration of " + String.join(", ", spaceKeys), clientKey, cloudUrl);
        for (DiscoverableListener listener : listeners) {
            log.info("Migrating app {} (scopes {}) in transfer {}", listener.getCloudAppKey(),
                    listener.getDataAccessScopes(), transferId);
            listener.onStartAppMigration(gateway, transferId, details);
        }
        return transferId;
    }
}
