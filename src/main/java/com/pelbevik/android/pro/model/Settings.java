/*
 * Immutable holder for whether weight temperature should be shown, built by SettingsManager.
 */
package com.pelbevik.android.pro.model;

public class Settings {
    private boolean mShowWeightTemperature;

    public Settings(boolean showWeightTemperature){
        mShowWeightTemperature = showWeightTemperature;
    }

    public boolean getShowWeightTemperature(){
        return mShowWeightTemperature;
    }
}
