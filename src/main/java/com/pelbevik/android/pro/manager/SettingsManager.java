/*
 * Reads app preferences into a Settings value through a lazily created singleton. Each getSettings
 * call re-reads the default shared preferences, so a returned Settings does not follow later
 * preference changes.
 */
package com.pelbevik.android.pro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelbevik.android.pro.model.Settings;

public class SettingsManager {
    private static SettingsManager mInstance;

    private SettingsManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static SettingsManager getDefaultSettingsManager() {
        if (mInstance == null) {
            mInstance = new SettingsManager();
        }

        return mInstance;
    }

    public Settings getSettings(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Falls back to false when the preference has never been written.
        boolean showWeightTemperature = prefs.getBoolean("p_show_weight_temperature", false);

        Settings result = new Settings(showWeightTemperature);

        return result;
    }
}
