package com.pelbevik.android.common.bluetooth;

import android.bluetooth.BluetoothDevice;

public class LeBoxUtil {

    private final static String URL_EDDYSTONE_STARTS = "http://box.example/";

    /**
     * The device name must start with "PelbeVik-", otherwise the result is null.
     */
    public static String mailboxIdFrom(BluetoothDevice device) {
        String res = mailboxIdFrom(device.getName());


        return res;
    }

    /**
     * For example, "PelbeVik-A42" becomes "A42". Every occurrence of the prefix is removed, not
     * just the leading one.
     */
    public static String mailboxIdFrom(String deviceName) {
        String res = null;
        if (deviceName != null && deviceName.startsWith("PelbeVik-")) {
            res = deviceName.replace("PelbeVik-", "");
        }

        return res;
    }

    /**
     * url must not be null.
     */
    public static boolean isEddystoneBox(String url) {
        boolean result = url.startsWith(URL_EDDYSTONE_STARTS);
        return result;
    }

    /**
     * Keeps the text after the box URL prefix up to the first slash. For example, the prefix
     * followed by "A42/info" gives "A42". Any other URL gives null.
     */
    public static String mailboxIdFromUrl(String url) {
        String result = null;
        if (isEddystoneBox(url)) {
            result = url.replace(URL_EDDYSTONE_STARTS, "");
            if (result.indexOf("/") > -1)
                result = result.substring(0, result.indexOf("/"));
        }

        return result;
    }

}
