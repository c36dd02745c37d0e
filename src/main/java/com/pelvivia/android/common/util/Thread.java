package com.pelvivia.android.common.util;

import android.os.Looper;

/**
 * Shares its simple name with java.lang.Thread, so files importing it must qualify the JDK class.
 */
public class Thread {
    private final static String TAG = Thread.class.getSimpleName();

    /**
     * Specify if we are in UI thread
     *
     * @return True if in UI thread or false
     */
    public static boolean isInUiThread() {
        // A thread without a Looper gets null here, which compares unequal and returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
