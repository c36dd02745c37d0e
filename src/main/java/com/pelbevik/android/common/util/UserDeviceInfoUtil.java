/*
 * Builds short human-readable strings that describe the device and the running app. These are the
 * Wi-Fi MAC address, the Android release and API level, a manufacturer and model name, an app type
 * taken from the package name suffix, and the version name and code. Every method is static and
 * independent and keeps no state.
 */
package com.pelbevik.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;

/**
 * Utility to collect the information of the user device
 */
public class UserDeviceInfoUtil {

    // APK PACKAGE CONSTANTS
    // Package name constants
    private static final String OWNER_END_PACKAGE_NAME = ".owner";
    private static final String PRO_END_PACKAGE_NAME = ".pro";
    private static final String PRO_ADVANCED_END_PACKAGE_NAME = ".advanced";
    private static final String STARTER_END_PACKAGE_NAME = ".starter";
    private static final String CDP_END_PACKAGE_NAME = ".cdp";
    private static final String DELIVERY_END_PACKAGE_NAME = ".delivery";

    /**
     * Returns the MAC Address of the device
     *
     * @return macAddress - the mac address
     */
    public static String getMacAddress(final Context ctx) {
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        String macAddress = manager.getConnectionInfo().getMacAddress();
        return macAddress;
    }

    public static String getOS(boolean verbose) {
        StringBuilder builder = new StringBuilder();
        builder.append("Android ").append(Build.VERSION.RELEASE);

        if (verbose) {

            // Verbose mode scans every public field of Build.VERSION_CODES and appends the name of
            // each one equal to SDK_INT, so API 21 yields "Android <release>, LOLLIPOP (API 21)".
            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    // The argument is ignored for static fields; a field that can't be read as an
                    // int leaves -1, which never equals SDK_INT.
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (fieldValue == Build.VERSION.SDK_INT) {
                    builder.append(", ").append(fieldName);
                }
            }

        }

        builder.append(" (API ").append(Build.VERSION.SDK_INT).append(")");

        return builder.toString();
    }

    /**
     * Gets the user-visible name of the device
     *
     * @return the device model name
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModelName = "-";

        // startsWith is case-sensitive. Manufacturer "foo" with model "foo tab" gives "Foo Tab",
        // while model "X1" gives "FOO X1". When both are null the result stays "-".
        if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
            deviceModelName = capitalize(model);
        } else if (manufacturer != null) {
            deviceModelName = manufacturer.toUpperCase();
            if (model != null) {
                deviceModelName += " " + model;
            }
        } else if (model != null) {
            deviceModelName = capitalize(model);
        }
        return deviceModelName;
    }

    /**
     * Gets the name of the app type (owner, pro, pro_adv, maintenance, etc).
     *
     * @return the app type name
     */
    public static String getAppType(final Context ctx) {
        // APP TYPE EXTRACTION
        String appPackage = ctx.getPackageName();
        String appType = "-";

        if (appPackage != null) {
            // The first matching suffix wins and only the end of the package is tested, so
            // "a.b.pro" gives "pro" and "a.b.pro.advanced" gives "pro_adv". An unknown suffix
            // leaves "-".
            if (appPackage.endsWith(OWNER_END_PACKAGE_NAME)) {
                appType = "owner";
            } else if (appPackage.endsWith(PRO_END_PACKAGE_NAME)) {
                appType = "pro";
            } else if (appPackage.endsWith(PRO_ADVANCED_END_PACKAGE_NAME)) {
                appType = "pro_adv";
            } else if (appPackage.endsWith(STARTER_END_PACKAGE_NAME)) {
                appType = "maintenance";
            } else if (appPackage.endsWith(CDP_END_PACKAGE_NAME)) {
                appType = "central";
            } else if (appPackage.endsWith(DELIVERY_END_PACKAGE_NAME)) {
                appType = "delivery";
            }

            // BETA DISTRIB EXTRACTION
            if (appType.length()>1 && appPackage.contains(".beta")) {
                // The length check skips the "-" placeholder. ".beta" may appear anywhere in the
                // package, so "a.beta.owner" gives "owner (beta)".
                appType += " (beta)";
            }

        }
        return appType;
    }

    /**
     * Gets the user-visible name of the App Build
     *
     * @return the App Build name
     */
    public static String getAppBuild(final Context ctx, boolean verbose) {
        String appBuild = "";
        PackageInfo pInfo;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            // The verbose form, such as "1.2 (BUILD 12)", is built first and replaced by the bare
            // code "12" when verbose is false. If the lookup fails, the result stays empty.
            appBuild = pInfo.versionName + " (BUILD " + pInfo.versionCode + ")";
            if (!verbose) {
                appBuild = String.valueOf(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appBuild;
    }

    private static String capitalize(String s) {
        // Null or empty input is returned as is.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // Uppercases the first letter at the start and after each whitespace. Other letters
            // keep their case, and leading non-letters keep the flag set, so "9x pro" becomes "9X
            // Pro".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }
}
