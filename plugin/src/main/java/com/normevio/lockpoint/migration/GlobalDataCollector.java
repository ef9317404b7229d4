/*
 * Reads the system-wide Lockpoint defaults (whether Lockpoint is on by default, plus the default
 * warning and unlock timeouts) and returns them as one JSON object for the migration upload.
 */
package com.normevio.lockpoint.migration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.normevio.lockpoint.MigrationDataExporter;
import com.normevio.lockpoint.rest.transport.SpaceTimeoutsTransport;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.eclipsesource.json.JsonObject;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GlobalDataCollector {
    private static final Logger log = LoggerFactory.getLogger(GlobalDataCollector.class);

    private final TransactionTemplate transactionTemplate;
    /**
     * Source of both defaults. No field here changes after construction.
     */
    private final SpaceAttributesManager spaceAttributesManager;

    @Inject
    public GlobalDataCollector(@ComponentImport TransactionTemplate transactionTemplate,
                               SpaceAttributesManager spaceAttributesManager) {

        this.transactionTemplate = transactionTemplate;
        this.spaceAttributesManager = spaceAttributesManager;
    }

    /**
     * Builds {"enabledDefault": boolean, "timeouts": {"warningTimeout", "unlockTimeout"}} from the
     * system-wide defaults. Each value is read in its own transaction.
     */
    public JsonObject migrateGlobals(final MigrationDataExporter exporter) {
        final JsonObject json = new JsonObject();
        final JsonObject timeoutsJson = new JsonObject();

        // Both reads finish before any JSON is built, so an exception from either leaves no partly
        // filled object behind.
        final boolean enabledByDefault = transactionTemplate.execute(spaceAttributesManager::getDefaultLockpointEnabled);
        final SpaceTimeoutsTransport defaultTimeouts = transactionTemplate.execute(spaceAttributesManager::getDefaultTimeouts);

        json.add("enabledDefault", enabledByDefault);
        // The timeouts object is attached before it is filled. The later adds still appear because
        // the same object is held.
        json.add("timeouts", timeoutsJson);
        // Values are copied as returned, with no useSystemDefaults flag, unlike the per-space
        // timeouts object.
        timeoutsJson.add("warningTimeout", defaultTimeouts.getWarningTimeout());
        timeoutsJson.add("unlockTimeout", defaultTimeouts.getUnlockTimeout());

        return json;
    }
}
