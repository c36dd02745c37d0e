/*
 * Reads one entry of the app's manifest meta-data through the package manager. It returns the
 * entry's string form, or null when the package, the meta-data bundle or the key is missing.
 */
package com.pelbevik.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApplicationUtil {

    /**
     * Returns the application meta-data value of the key, null when it is absent.
     */
    public static String getMetadata(Context context, String key) {
        String result = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Whatever type the bundle holds for the key, such as an integer, comes back through
            // its toString.
            if (metaData != null && metaData.get(key) != null) {
                result = metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data
        }
        return result;
    }
}
