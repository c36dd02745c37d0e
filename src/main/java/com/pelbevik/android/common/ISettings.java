package com.pelbevik.android.common;

/**
 * Interface to be implemented by the settings used on the {@link ISettingsActivity}.
 */
public interface ISettings {
}
