// Stand-in for Google Analytics v3's EasyTracker, which no registry serves: it keeps what it is
// sent, in memory, instead of sending it to Google.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker sInstance;

    /**
     * The hits kept, oldest first; a screen start or stop is kept as a hit of type "screen".
     */
    public final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        send(MapBuilder.createScreen("start", activity.getClass().getSimpleName()).build());
    }

    public void activityStop(Activity activity) {
        send(MapBuilder.createScreen("stop", activity.getClass().getSimpleName()).build());
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
