/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bandana in memory: values per context and key, kept for the life of the program. */
public class MemoryBandanaManager implements BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        Map<String, Object> inContext = values.computeIfAbsent(context, c -> new ConcurrentHashMap<>());
        if (value == null) {
            inContext.remove(key);
        } else {
            inContext.put(key, value);
        }
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        for (BandanaContext c = context; c != null; c = lookUp ? c.getParentContext() : null) {
            Object value = values.getOrDefault(c, Map.of()).get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        values.getOrDefault(context, Map.of()).remove(key);
    }

    /** A copy of the context's keys, so values may be removed while they are gone through. */
    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(values.getOrDefault(context, Map.of()).keySet());
    }
}
