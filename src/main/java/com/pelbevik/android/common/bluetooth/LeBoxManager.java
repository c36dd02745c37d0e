/*
 * Shared hub that binds clients to one of two box services, hands the resulting ILeBoxService to
 * each registered delegate, and publishes LeBoxEvent objects on an EventBus that callers reach
 * through observe. bind asks a delegate to bind the service only the first time that delegate
 * registers. When a connection comes up, each delegate not yet notified receives the service, and
 * a SERVICE_AVAILABLE event is posted. On devices without the BLE feature, bind and unbind do
 * nothing.
 */
package com.pelbevik.android.common.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelbevik.android.common.bluetooth.service.OwnerLeBoxService;
import com.pelbevik.android.common.bluetooth.service.StarterLeBoxService;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.box.util.EventBus;
import com.pelbevik.android.common.util.FragmentActivityToolbox;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import rx.Observable;

public class LeBoxManager {

    private static LeBoxManager mInstance;
    /**
     * post publishes every event here, and observe exposes this same bus.
     */
    private final EventBus mEventBus = new EventBus();
    /**
     * Null until the first onServiceConnected call, so getService returns null before then.
     */
    private ILeBoxService mService;

    /**
     * Records whether a delegate has already received onBoxServiceConnect, so a later connection
     * callback does not notify it twice.
     */
    private class LeDelegateInfo {
        public boolean isConnected = false;
    }

    /**
     * Every insertion, removal and iteration of this map happens inside synchronized(delegates).
     */
    private final ConcurrentMap<LeBoxDelegate, LeDelegateInfo> delegates = new ConcurrentHashMap<>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Holding the map's lock stops bind and unbind from changing the delegates while they
            // are being notified.
            synchronized (delegates) {
                Iterator<Map.Entry<LeBoxDelegate, LeDelegateInfo>> iterator = delegates.entrySet().iterator();
                // Each connecting binder replaces mService, and the cast requires that binder to
                // implement ILeBoxBinder.
                mService = ((ILeBoxBinder) service).getService();
                while (iterator.hasNext()) {
                    Map.Entry<LeBoxDelegate, LeDelegateInfo> entry = iterator.next();
                    // Delegates notified by an earlier connection are skipped, so only those
                    // registered since then get the callback.
                    if (!entry.getValue().isConnected) {
                        entry.getKey().onBoxServiceConnect(mService);
                        entry.getValue().isConnected = true;
                    }
                }
                // Posted on every connection callback, even when no delegate was newly notified.
                post(LeBoxEvent.Type.SERVICE_AVAILABLE, null, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    private Context mContext;

    protected LeBoxManager(Context context) {
        mContext = context;

    }

    /**
     * The first context passed is stored as given; later calls ignore their argument.
     */
    public static LeBoxManager getInstanceForApplication(Context context) {
        if (mInstance == null) mInstance = new LeBoxManager(context);
        return mInstance;
    }

    public ILeBoxService getService() {
        return mService;
    }

    public void changeState(int serviceStateScanning) {
    }

    /**
     * keyValues alternate name and value: post(BOX_PROGRESS_SYNCING, "A42", null, "progress", 50)
     * adds the extra "progress" = 50. An odd count throws IllegalArgumentException before anything
     * is posted, and a non-String name throws ClassCastException.
     */
    public void post(LeBoxEvent.Type event, String mailboxId, Type commandType, Object... keyValues) {
        LeBoxEvent leBoxEvent = new LeBoxEvent();
        leBoxEvent.setType(event);
        if (mailboxId != null) leBoxEvent.setMailboxId(mailboxId);
        if (commandType != null) leBoxEvent.setCommandType(commandType);
        int size = keyValues.length;
        if (size > 0) {
            if (size % 2 != 0) throw new IllegalArgumentException("Incorrect number of parameters");
            // With four keyValues the loop runs for i = 0 and 1, reading the pairs at indexes 0/1
            // and 2/3.
            for (int i = 0; i < size / 2; i++) {
                String k = (String) keyValues[i * 2];
                Object v = keyValues[i * 2 + 1];
                leBoxEvent.putExtra(k, v);
            }
        }
        mEventBus.post(event.name(), leBoxEvent);
    }

    public Observable observe() {
        return mEventBus.observe();
    }

    public void bind(LeBoxDelegate delegate, ServiceType serviceType) {
        if (hasBleFeature()) {
            synchronized (delegates) {
                // putIfAbsent returns null only for a new delegate, so binding the same delegate
                // again neither rebinds it nor uses its new serviceType.
                LeDelegateInfo v = delegates.putIfAbsent(delegate, new LeDelegateInfo());
                if (v == null) {
                    Intent startServiceIntent = null;
                    if (serviceType == ServiceType.OWNER) {
                        startServiceIntent = new Intent(delegate.getApplicationContext(), OwnerLeBoxService.class);
                    } else if (serviceType == ServiceType.STARTER) {
                        startServiceIntent = new Intent(delegate.getApplicationContext(), StarterLeBoxService.class);
                    }
                    // Every delegate binds with the same mServiceConnection, so its
                    // onServiceConnected handles the service for all of them.
                    delegate.bindService(startServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }

            }
        }

    }

    public void unbind(LeBoxDelegate activity) {
        if (hasBleFeature()) {
            synchronized (delegates) {
                // A delegate that is not registered is ignored, so unbinding it twice calls
                // unbindService only once.
                if (delegates.containsKey(activity)) {
                    activity.unbindService(mServiceConnection);
                    delegates.remove(activity);
                    if (delegates.size() == 0) {
                    }
                }
            }
        }
    }

    /**
     * The check runs against mContext, the context given to the first getInstanceForApplication
     * call.
     */
    protected boolean hasBleFeature() {
        return new FragmentActivityToolbox().hasBleFeature(mContext);
    }

    protected boolean isBleEnabled() {
        return new FragmentActivityToolbox().isBleEnabled(mContext);
    }

    public enum ServiceType {
        OWNER, STARTER
    }

}
