package com.normevio.lockpoint.modules.dataprovider;

/**
 * Search for tuning configuration in the system properties, and push these
 * through to the web-resource context for internal consumption.
 */

public class StatusRefreshConfigurationProvider extends JsonableDataProvider {
    private static final String[] propertyNames = {
            "com.normevio.lockpoint.previewer.pollFrequency",
            "com.normevio.lockpoint.previewer.pollDisabled",
    };

    /**
     * Reads the system properties once, at construction. Only properties that are set appear,
     * keyed by their full property name.
     */
    public StatusRefreshConfigurationProvider() {
        for (String property : propertyNames) {
            final String value = System.getProperty(property);
            if (value != null) {
                set(property, value);
            }
        }
    }
}
