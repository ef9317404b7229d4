/** Stand-in of the app migration framework, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.migration.app;

/** What a listener's app may reach of the migrated data. */
public enum AccessScope {
    APP_DATA_UGC,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
