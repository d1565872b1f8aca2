/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds the
 * parameter map of an event hit. Null values are left out.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    private MapBuilder set(String key, String value) {
        if (value != null)
            mMap.put(key, value);
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("hitType", "event")
                .set("category", category)
                .set("action", action)
                .set("label", label)
                .set("value", value == null ? null : value.toString());
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
