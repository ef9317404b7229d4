/*
 * Sends two polling settings, taken from JVM system properties, to the browser as a JSON object.
 */
package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class StatusRefreshConfigurationProvider implements WebResourceDataProvider {

    private final Map<String, String> settings = new HashMap<>();

    private final static String[] propertyKeys = new String[] {
            "com.normevio.lockpoint.previewer.pollFrequency",
            "com.normevio.lockpoint.previewer.pollDisabled"
    };

    /**
     * The properties are read once here, so later changes to them are not seen. Unset ones are
     * left out, so the JSON holds only keys that were set.
     */
    public StatusRefreshConfigurationProvider() {
        for (String key  : propertyKeys) {
            String s = System.getProperty(key);
            if (s != null) {
                settings.put(key, s);
            }
        }
    }

    @Override
    public Jsonable get() {
        // Values stay strings. If only pollDisabled is set to "true", the output is
        // {"com.normevio.lockpoint.previewer.pollDisabled":"true"}.
        return writer -> new Gson().toJson(settings, Map.class, new PrintWriter(writer));
    }
}
