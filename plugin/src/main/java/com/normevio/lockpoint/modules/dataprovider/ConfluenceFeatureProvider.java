/*
 * Publishes feature flags to browser-side code as a JSON object. The flags are worked out once
 * from the Confluence version when the provider is built, and each get returns a writer of that
 * fixed map.
 */
package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.util.ConfluenceVersionTester;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A Web Resource data provider which can send features or feature flags from Server to the Javascript.
 * This includes versioned Confluence APIs.
 */
public class ConfluenceFeatureProvider implements WebResourceDataProvider {

    private final Map<String, Boolean> features = new HashMap<>();

    public ConfluenceFeatureProvider(ConfluenceVersionTester confluenceVersionTester)
    {
        // Each flag stores the version test's result for its threshold, so the flags never change
        // while this instance lives.
        features.put("mvReloadRequired", confluenceVersionTester.isGreaterOrEqualTo("6.15.7"));
        features.put("mvDisconnect", confluenceVersionTester.isGreaterOrEqualTo("7.0.3"));
    }

    @Override
    public Jsonable get()
    {
        return new Jsonable()
        {
            @Override
            public void write(Writer writer) {
                final Gson gson = new Gson();
                // A new Gson serialises the map on each write, giving an object such as
                // {"mvReloadRequired":true,"mvDisconnect":false}, though key order follows the
                // HashMap.
                gson.toJson(features, Map.class, new PrintWriter(writer));

            }
        };
    }
}
