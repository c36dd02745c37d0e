/*
 * Binder through which a bound client obtains the box service implementation.
 */
package com.pelbevik.android.common.bluetooth;

import android.os.IBinder;

public interface ILeBoxBinder extends IBinder {

    ILeBoxService getService();
}
