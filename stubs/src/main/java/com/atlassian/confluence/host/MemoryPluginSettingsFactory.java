/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SAL plug-in settings in memory: the one global settings, kept for the life of the program. */
public class MemoryPluginSettingsFactory implements PluginSettingsFactory {
    private final PluginSettings global = new MemoryPluginSettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return global;
    }

    /** Values by key; putting null forgets the key. */
    private static final class MemoryPluginSettings implements PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
