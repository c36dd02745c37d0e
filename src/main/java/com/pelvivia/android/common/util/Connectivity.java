/*
 * Answers whether the device has a connected active network and whether that network counts as
 * fast. Both answers come from the ConnectivityManager's active NetworkInfo, which is null when no
 * network is active.
 */
package com.pelvivia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, Ethernet, or a mobile network of 3G speed or more.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected network that is not mobile counts as fast, e.g. Wi-Fi or Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only these 2G mobile subtypes count as slow; every other subtype, an unknown one
        // included, falls to the default and counts as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
