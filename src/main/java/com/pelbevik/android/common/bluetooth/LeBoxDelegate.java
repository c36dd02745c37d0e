/*
 * Callbacks LeBoxManager needs from a client: binding and unbinding the service, giving its
 * application context, and being told when the service connects.
 */
package com.pelbevik.android.common.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface LeBoxDelegate {

    boolean bindService(Intent intent, ServiceConnection serviceConnection, int bindAutoCreate);

    void unbindService(ServiceConnection serviceConnection);

    Context getApplicationContext();

    void onBoxServiceConnect(ILeBoxService iLeBoxService);
}
