// Stand-in for Google Analytics v3's MapBuilder, which no registry serves: builds the hit that
// the EasyTracker stand-in keeps.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<>();

    /**
     * Null label and value are left out.
     */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action);
        if (label != null) {
            builder.set("&el", label);
        }
        if (value != null) {
            builder.set("&ev", value.toString());
        }
        return builder;
    }

    static MapBuilder createScreen(String action, String screen) {
        return new MapBuilder().set("&t", "screen").set("&ea", action).set("&cd", screen);
    }

    private MapBuilder set(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mMap);
    }
}
