/* Stand-in for Confluence (the host, which no registry serves): Bandana keeps each value set, per context and key, for the life of the process. */
package com.atlassian.bandana;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {

    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    private Map<String, Object> valuesOf(BandanaContext context) {
        return values.computeIfAbsent(context, c -> new ConcurrentHashMap<>());
    }

    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(valuesOf(context).keySet());
    }

    public Object getValue(BandanaContext context, String key) {
        return valuesOf(context).get(key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        valuesOf(context).put(key, value);
    }

    public void removeValue(BandanaContext context, String key) {
        valuesOf(context).remove(key);
    }
}
