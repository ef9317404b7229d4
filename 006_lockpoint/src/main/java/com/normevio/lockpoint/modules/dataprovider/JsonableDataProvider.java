package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.JsonableValues;

/**
 * Base class for providing values to web-resource context.
 * Exports a JSON object to the web-resource class, and provides a `set(key )=> value` function.
 */
public class JsonableDataProvider implements WebResourceDataProvider {
    private final JsonableValues data = new JsonableValues();

    public void set(String key, String value) {
        data.put(key, value);
    }

    @Override
    public Jsonable get() {
        // Returns the same instance every time, so the values set in a subclass constructor are
        // what every request receives.
        return data;
    }
}
