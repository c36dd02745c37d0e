/*
 * Runs a bound, sticky Android service that finds mailbox boxes over Bluetooth LE and sends them
 * commands one at a time. A scan maps each advertised device to a mailbox id and posts events
 * through LeBoxManager. Commands are queued as Execution records, and executeNext sends the queue
 * head once a GATT connection has a notifying characteristic; when no characteristic is ready, it
 * scans or connects first. Each write arms a timeout, and a notification from the box triggers a
 * read that onCharacteristicRead parses to retry, drop or complete the command and post events.
 * The queue, the timers and the GATT fields are shared between the Bluetooth callbacks and the
 * main thread, and clearAll or destroyGatt resets them.
 */
package com.pelbevik.android.common.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevik.android.common.bluetooth.ILeBoxBinder;
import com.pelbevik.android.common.bluetooth.ILeBoxService;
import com.pelbevik.android.common.bluetooth.LeBoxEvent;
import com.pelbevik.android.common.bluetooth.LeBoxManager;
import com.pelbevik.android.common.bluetooth.LeBoxUtil;
import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.IBoxCommand;
import com.pelbevik.android.common.box.command.IBoxCommandFactory;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.box.command.factory.BleBoxCommandFactory;
import com.pelbevik.android.common.box.parser.BleResultParser;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.log.PelbeVikLogDecoder;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;
import com.pelbevik.android.common.util.ByteUtil;
import com.pelbevik.proto.LogProtos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

/**
 * Acts both as the service behind ILeBoxService and as its own LE scan callback, so startLeScan
 * and stopLeScan pass this instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StarterLeBoxService extends Service implements ILeBoxService, BluetoothAdapter.LeScanCallback {

    /** Maximum number of command attempts before failing */
    private static int MAX_NUMBER_OF_ATTEMPT = 2;

    /** Command timeout (how much time to wait for an answer). */
    private static int COMMAND_TIMEOUT_DELAY = 2000;

    /** Scan value */
    private static int SCAN_DURATION_DEFAULT = 5000; // 5s

    /** Bluetooth adapter */
    private BluetoothAdapter mBleAdapter;

    /** Bluetooth Gatt */
    private BluetoothGatt mBleGatt;

    /** Bluetooth Characteristic */
    private BluetoothGattCharacteristic mBleGattCharacteristic;

    /** Scanning information (is scanning) */
    private boolean mIsScanning;

    /**
     * Mailbox id that a queued command is waiting for; while a scan runs, a repeated startScan(id)
     * checks whether that box has already been seen and ends the scan early.
     */
    private String mScanMailboxId;

    /** Scanning devices */
    private HashMap<String, BluetoothDevice> mDevices = new HashMap<>();

    /** Get / Set execution queue */
    private CopyOnWriteArrayList<Execution> mExecutions = new CopyOnWriteArrayList<>();

    /** RX off command timeout */
    private Subscription mTimeoutSub = Subscriptions.empty();

    /** Tag authorization sync progress */
    private int mTagAuthSize = 0;
    /**
     * Zero-based count of tag-authorization commands finished so far, successful or failed; it is
     * divided by mTagAuthSize to give the sync progress.
     */
    private int mTagAuthIndex = 0;
    /**
     * Successful tag commands only; mTagAuthSize minus this value is posted as the failure count.
     */
    private int mNumberOfTagAuthSucceed = 0;

    /** Duration of scanning */
    private int mScanDuration = SCAN_DURATION_DEFAULT;

    /** RX off scan timeout */
    private Subscription mScanningSub = Subscriptions.empty();

    /**Object to perform binding */
    private ILeBoxBinder mBinder = new DefaultBinder();

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out DefaultBinder, whose getService returns this same instance, so clients
        // call the service methods directly.
        return mBinder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null intent on restart is harmless.
        return Service.START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Tears down scan state, the command queue and the GATT connection before the service goes
        // away.
        destroyGatt();
        super.onDestroy();
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices from which no mailbox id can be derived are ignored entirely.
        String mailboxid = LeBoxUtil.mailboxIdFrom(device);

        if (mailboxid != null) {
            if (mDevices == null) {
                mDevices = new HashMap<>();
            }

            // Each mailbox is reported once per scan, because startScan replaces the map when a
            // new scan begins.
            if (!mDevices.containsKey(mailboxid)) {
                mDevices.put(mailboxid, device);

                getLeBoxManager().post(LeBoxEvent.Type.BOX_FOUND, mailboxid, null);
            }
        }
    }

    @Override
    public void setScanDuration(int duration) {
        // Zero selects the 5000 ms default; any other value is stored as given and used by the
        // next scan that starts.
        mScanDuration = (duration == 0) ? SCAN_DURATION_DEFAULT : duration;
    }

    @Override
    public boolean isScanning() {
        boolean result = mIsScanning;

        return result;
    }

    @Override
    public void startScan() {
        startScan(null);
    }

    @Override
    public void restartScan() {
        // destroyGatt also empties the command queue and the known devices, so the new scan starts
        // from a blank state.
        destroyGatt();

        startScan();
    }

    /**
     * With a mailbox id this scan serves a queued command; with null it is a plain discovery scan.
     * The id is stored before either branch runs.
     */
    private void startScan(String mailboxid) {
        mScanMailboxId =  mailboxid;

        if (!mIsScanning) {
            // If the adapter refuses to start, nothing is posted and mIsScanning stays false.
            boolean scanStarted = getBluetoothAdapter().startLeScan(this);

            if (scanStarted) {
                mIsScanning = true;

                getLeBoxManager().post(LeBoxEvent.Type.BOX_START_SCANNING, null, null);

                // Devices from earlier scans are forgotten here, so BOX_FOUND is posted again for
                // boxes that are seen again.
                mDevices = new HashMap<>();

                // The scan stops itself after mScanDuration milliseconds; stopScan cancels this
                // timer when it ends the scan earlier.
                mScanningSub = delay(mScanDuration).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        stopScan();
                    }
                });
            }
        }
        else {
            // A scan is already running, so instead of starting another one the already-found
            // devices are checked for the requested mailbox.
            BluetoothDevice device = getDevice(mScanMailboxId);

            if (device != null) {
                getLeBoxManager().post(LeBoxEvent.Type.BOX_FOUND, mScanMailboxId, null);

                mScanMailboxId = null;

                stopScan();
            }
        }
    }

    @Override
    public void stopScan() {
        // Does nothing when no scan is running, so repeated calls post BOX_STOP_SCANNING only
        // once.
        if (mIsScanning) {
            if (mScanningSub != null) {
                mScanningSub.unsubscribe();
            }

            mIsScanning = false;

            getBluetoothAdapter().stopLeScan(this);

            getLeBoxManager().post(LeBoxEvent.Type.BOX_STOP_SCANNING, null, null);
        }
    }

    @Override
    public boolean isSyncing(String mailboxid) {
        // Always reports false, whatever mailbox id is passed.
        return false;
    }

    @Override
    public boolean isDeviceConnected(String mailboxId) {
        boolean result = false;

        BluetoothDevice device = getDevice(mailboxId);

        if (device != null) {
            // Asks the system BluetoothManager for the GATT connection state, so a device that was
            // scanned but not connected yields false.
            result = (getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED);
        }

        return result;
    }

    @Override
    public List<String> getDevices() {
        // Returns a new list of the mailbox ids found, so later scans don't change what the caller
        // holds.
        return new ArrayList<String>(mDevices.keySet());
    }

    /**
     * A null id returns null rather than looking it up in the map.
     */
    private BluetoothDevice getDevice(String mailboxId) {
        if (mDevices == null) {
            mDevices = new HashMap<>();
        }

        BluetoothDevice result = null;

        if (mailboxId != null) {
            result = mDevices.get(mailboxId);
        }

        return result;
    }

    private void connect(@NonNull BluetoothDevice device) {
        if (mBleGatt == null) {
            // Only one GATT connection is held; while one exists, even an unfinished one, further
            // calls do nothing. With autoConnect false, a direct connection attempt is made now.
            mBleGatt = device.connectGatt(this, false, mGattCallback);
        }
    }

    @Override
    public void clearAll() {
        // Stops the scan while mIsScanning is still true, so the adapter scan is ended and
        // BOX_STOP_SCANNING is posted before the flag is reset below.
        stopScan();
        if (mTimeoutSub != null) {
            mTimeoutSub.unsubscribe();
        }
        if (mScanningSub != null) {
            mScanningSub.unsubscribe();
        }

        if (mDevices != null) {
            mDevices.clear();
        }

        if (mExecutions != null) {
            // Dropping the queued commands also drops the running one; a pending timeout is
            // cancelled above, so it can't fail a removed command.
            mExecutions.clear();
        }

        mTagAuthSize = 0;
        mTagAuthIndex = 0;
        mNumberOfTagAuthSucceed = 0;

        mIsScanning = false;
        mScanMailboxId = null;
    }

    /**
     * Each command method builds its payload through a new BleBoxCommandFactory, appends it to the
     * queue and calls executeNext, which sends it only if nothing else is running at the head.
     */
    @Override
    public void openBox(String mailboxid, ReceiveCode value) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.openBox(value);
        addBoxCommand(mailboxid, cmd);
        executeNext(false);
    }

    @Override
    public void getStatus(String mailboxid) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.getStatus();
        addBoxCommand(mailboxid, cmd);
        executeNext(false);
    }

    @Override
    public void getLog(String mailboxid, short value) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.getLog(value);
        addBoxCommand(mailboxid, cmd);
        executeNext(false);
    }

    @Override
    public void getLogById(String mailboxid, Integer value) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.getLogById(value);
        addBoxCommand(mailboxid, cmd);
        executeNext(false);
    }

    /**
     * Only enqueues; the command is sent when a later command or callback calls executeNext.
     */
    @Override
    public void setTagAuthorization(String mailboxid, TagAuthorization value) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.setTagAuthorization(value);
        addBoxCommand(mailboxid, cmd);
    }

    @Override
    public void setTagAuthorization(String mailboxid, List<TagAuthorization> values) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        TagAuthorization value;
        IBoxCommand cmd;

        int i = 0;
        // All tags are queued before anything is sent, so the progress total set below matches the
        // number of commands added.
        while(i < values.size()) {
            value = values.get(i);
            cmd = factory.setTagAuthorization(value);
            addBoxCommand(mailboxid, cmd);
            i++;
        }

        // The counters are reset after queueing, so progress events from the read handler count
        // this batch from zero; for example, with 4 tags each success raises the progress by 0.25.
        mNumberOfTagAuthSucceed = 0;
        mTagAuthIndex = 0;
        mTagAuthSize = values.size();
        executeNext(false);
    }

    @Override
    public void retrieveHash(String mailboxid) {
        IBoxCommandFactory factory = new BleBoxCommandFactory();
        IBoxCommand cmd = factory.retrieveHash();
        addBoxCommand(mailboxid, cmd);
        executeNext(false);
    }

    /**
     * Attempts start at zero and isRunning false, so executeNext treats the new entry as unsent
     * when it reaches the head.
     */
    private void addBoxCommand(String mailboxid, IBoxCommand value) {
        Execution exec = new Execution();
        exec.mailboxId = mailboxid;
        exec.command = value;
        exec.isRunning = false;
        exec.numberOfAttempt = 0;

        mExecutions.add(exec);
    }

    /**
     * Works only on the queue head. With no ready characteristic it connects to a known device or
     * scans for an unknown one and returns false; once connected, it schedules the head's write
     * and returns true, even when that write was already scheduled. force clears isRunning so
     * handleExecutionFail can resend the same command.
     */
    private boolean executeNext(boolean force) {
        Execution cur_exec = null;
        if (mExecutions.size() > 0) {
            cur_exec = mExecutions.get(0);
        }
        if (cur_exec == null) {
            return false;
        }

        final String mailboxId = cur_exec.mailboxId;

        // A null characteristic means no connection has finished discovery and notification setup;
        // onDescriptorWrite sets it and calls this method again.
        if (mBleGattCharacteristic == null) {
            BluetoothDevice device = getDevice(mailboxId);

            if (device != null) {
                connect(device);
            }
            else {
                // Scanning only finds the box; the command stays at the head until executeNext
                // runs again after a connection.
                startScan(mailboxId);
            }
        }
        else {
            if (force) {
                cur_exec.isRunning = false;
            }

            // isRunning keeps a second call from scheduling a duplicate write while the first is
            // awaiting its reply.
            if (cur_exec != null && !cur_exec.isRunning) {
                cur_exec.isRunning = true;

                final Execution execution = cur_exec;

                // The write is posted to the main thread 50 ms later; the timeout is armed whether
                // or not writeCharacteristic accepts the request, so a refused write is retried.
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = execution.command.getPayload();

                        mBleGattCharacteristic.setValue(data);

                        mBleGatt.writeCharacteristic(mBleGattCharacteristic);
                        // If neither a reply nor a read failure arrives within
                        // COMMAND_TIMEOUT_DELAY (2000 ms), the attempt is counted and passed to
                        // the failure path. onCharacteristicRead cancels this timer.
                        mTimeoutSub = delay(COMMAND_TIMEOUT_DELAY).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                execution.numberOfAttempt++;
                                handleExecutionFail(
                                        execution,
                                        BoxErrorCode.TRANSMISSION_TIMEOUT.getMessage());
                            }
                        });
                    }
                }, 50);
            }

            return true;
        }

        return false;
    }

    /**
     * With MAX_NUMBER_OF_ATTEMPT at 2 the first failure retries via executeNext(true) and the
     * second removes the command, posts BOX_COMMAND_FAILED and starts the next queued command.
     */
    private void handleExecutionFail(Execution execution, String reason) {
        // The attempt counter is already incremented by the caller, whether the timeout or the
        // read handler.
        Type commandType = execution.command.getType();

        if (execution.numberOfAttempt >= MAX_NUMBER_OF_ATTEMPT) {
            mExecutions.remove(execution);

            // A failed tag command still moves the sync index forward, so later progress values
            // still reach the batch total.
            if (execution.command.getType() == Type.SET_AUTHORIZATION_TAG|| execution.command.getType() == Type.CLEAR_DATABASE) {
                mTagAuthIndex++;
            }

            getLeBoxManager().post(LeBoxEvent.Type.BOX_COMMAND_FAILED,
                    execution.mailboxId,
                    commandType,
                    "reason",
                    reason);
            // Moves on to the command now at the head, if there is one.
            executeNext(false);
        }
        else {
            executeNext(true);
        }
    }

    /**
     * Drives the connection steps in order: connect, discover services, enable notifications, mark
     * the characteristic ready, and then handle each reply read.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            // Callbacks from a GATT object that has been replaced or closed are ignored.
            if (gatt == mBleGatt) {
                BluetoothDevice device = gatt.getDevice();

                String mailboxid = LeBoxUtil.mailboxIdFrom(device);

                if(newState == BluetoothGatt.STATE_CONNECTED && mailboxid != null) {
                    // Discovery is started only for devices that map to a mailbox id.
                    mBleGatt.discoverServices();
                }

                if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Closing and dropping the GATT and the scanned devices makes the next command
                    // rescan and reconnect from scratch.
                    gatt.close();
                    mBleGatt = null;
                    mBleGattCharacteristic = null;

                    if (mDevices != null) {
                        mDevices.clear();
                    }
                }

                if (mailboxid != null) {
                    String state = "undefined";

                    // Unknown state values are reported as undefined.
                    switch (newState) {
                        case BluetoothGatt.STATE_DISCONNECTED:
                            state = "disconnected";
                            break;
                        case BluetoothGatt.STATE_DISCONNECTING:
                            state = "disconnecting";
                            break;
                        case BluetoothGatt.STATE_CONNECTED:
                            state = "connected";
                            break;
                        case BluetoothGatt.STATE_CONNECTING:
                            state = "connecting";
                            break;
                    }

                    getLeBoxManager().post(
                            LeBoxEvent.Type.BOX_CONNEXION_STATE_CHANGED,
                            mailboxid,
                            null,
                            "state",
                            state);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Looks up the box's service and characteristic by the UUIDs in PelbeVikConf.
            BluetoothGattService service = gatt.getService(
                    PelbeVikConf.BLE.SERVICE_UUID);

            // A box without the expected service or characteristic is closed, and
            // mBleGattCharacteristic stays null; mBleGatt is cleared so that connect can retry.
            if (service == null) {
                gatt.close();
                mBleGatt = null;
            }
            else {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                        PelbeVikConf.BLE.CHARACTERISTIC_UUID);

                if (characteristic == null) {
                    gatt.close();
                    mBleGatt = null;
                }
                else {
                    // Notification setup runs on the main thread; the characteristic is not stored
                    // yet, so executeNext keeps waiting until the descriptor write completes.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                                    PelbeVikConf.BLE.DESCRIPTOR_UUID);

                            if (descriptor != null) {
                                // Writing ENABLE_NOTIFICATION_VALUE to the descriptor turns on
                                // remote notifications; without it only local delivery is set. If
                                // the descriptor is missing, no write happens and
                                // onDescriptorWrite never marks the connection ready.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // A notification is treated only as a signal that a reply is there; the reply is read
            // again and handled in onCharacteristicRead.
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Storing the characteristic is what marks the connection as ready for writes; the
            // write status is not checked.
            mBleGattCharacteristic = descriptor.getCharacteristic();

            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Resumes the queue on the main thread, where the other queue steps run.
                    executeNext(false);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            // A reply arrived, so the pending command timeout must not fire as well.
            if (mTimeoutSub != null) {
                mTimeoutSub.unsubscribe();
            }

            Execution cur_exec = null;
            if (mExecutions.size() > 0) {
                cur_exec = mExecutions.get(0);
            }
            if (cur_exec != null) {
                // Every reply counts as an attempt, so a box error on the second try reaches
                // MAX_NUMBER_OF_ATTEMPT and the command is dropped.
                cur_exec.numberOfAttempt++;

                if (status != BluetoothGatt.GATT_SUCCESS) {//reading failed
                    handleExecutionFail(cur_exec,
                            BoxErrorCode.TRANSMISSION_FAILED.getMessage());
                }
                else {
                    // A failed command stays at the queue head, so that handleExecutionFail can
                    // retry it; a succeeded one leaves the queue before its result is posted.
                    BleResultParser parser = new BleResultParser();
                    byte[] bytes = characteristic.getValue();

                    // BleResultParser reads the box's status from the reply bytes; any value other
                    // than OK takes the retry or fail path.
                    BoxErrorCode errorCode = parser.errorCode(bytes);
                    if (errorCode != BoxErrorCode.OK) {//execution failed
                        handleExecutionFail(cur_exec,
                                errorCode.getMessage());
                    } else {//execution succeed
                        mExecutions.remove(cur_exec);
                        // The same bytes that carried the status are decoded as a log, and a null
                        // log is posted when decoding fails.
                        if (cur_exec.command.getType() == Type.GET_LOG ||
                                cur_exec.command.getType() == Type.GET_LOG_BY_ID) {
                            LogProtos.PelbeVikLog log = decodeLog(bytes);

                            getLeBoxManager().post(
                                    LeBoxEvent.Type.BOX_COMMAND_SUCCEED,
                                    cur_exec.mailboxId,
                                    cur_exec.command.getType(),
                                    "log",
                                    log);
                        } else if (cur_exec.command.getType() == Type.CLEAR_DATABASE
                                || cur_exec.command.getType() == Type.SET_AUTHORIZATION_TAG) {
                            mNumberOfTagAuthSucceed++;
                            mTagAuthIndex++;

                            // For example, the 3rd success of 4 gives index 3 and p = 0.75, with
                            // "index" posted as 2 and "number_Of_failure" as 4 - 3 = 1, which
                            // counts tags not yet sent as well as failed ones.
                            float p = (float)mTagAuthIndex/mTagAuthSize;

                            getLeBoxManager().post(
                                    LeBoxEvent.Type.BOX_PROGRESS_SYNCING,
                                    cur_exec.mailboxId,
                                    cur_exec.command.getType(),
                                    "index",
                                    (mTagAuthIndex - 1),
                                    "total",
                                    mTagAuthSize,
                                    "progress",
                                    p,
                                    "number_Of_failure",
                                    (mTagAuthSize - mNumberOfTagAuthSucceed));

                            // Only this branch starts the next queued command after a success;
                            // after the other results the queue waits for the next executeNext
                            // call.
                            executeNext(false);
                        } else if(cur_exec.command.getType() == Type.RETRIEVE_HASH) {
                            // A hash reply that is too short yields a null hash, which is still
                            // posted as a success.
                            String hash = decodeHash(bytes);
                            getLeBoxManager().post(
                                    LeBoxEvent.Type.BOX_COMMAND_SUCCEED,
                                    cur_exec.mailboxId,
                                    cur_exec.command.getType(),
                                    "hash",
                                    hash);
                        } else {
                            getLeBoxManager().post(
                                    LeBoxEvent.Type.BOX_COMMAND_SUCCEED,
                                    cur_exec.mailboxId,
                                    cur_exec.command.getType());
                        }
                    }
                }
            }
        }
    };


    /**
     * The first byte is an unsigned length prefix, then the log and two status bytes, so
     * [5, a, b, c, s, s] decodes the 3 bytes a, b, c.
     * Returns null on empty input, a length longer than the data, or a protobuf parse error.
     */
    private LogProtos.PelbeVikLog decodeLog(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        ByteBuffer resp = ByteBuffer.wrap(data);
        // The prefix is masked to an unsigned value, so a byte of 0xC8 means 200 rather than -56.
        int length = resp.get() & 0xFF;
        if (length > resp.remaining()) {
            return null;
        }
        // The two status bytes counted in the length are left out of the copy.
        ByteBuffer tmp = ByteBuffer.allocate(length - 2);
        tmp.put(resp.array(), 1, length - 2);
        byte[] bytes = tmp.array();

        LogProtos.PelbeVikLog protobuf = null;

        try {
            // The decoder's result is returned as is; a parse error leaves protobuf null.
            protobuf = PelbeVikLogDecoder
                    .decode(bytes, true);
        } catch (InvalidProtocolBufferException e) {
        }

        return protobuf;
    }

    /**
     * Emits once after value milliseconds; interval runs on the Rx computation scheduler and the
     * value is observed on the main thread, where the queue is handled.
     */
    private Observable<Long> delay(int value) {
        // Callers keep the Subscription from subscribe so that they can cancel the timer before it
        // fires.
        Observable<Long> timer = Observable.interval(value, TimeUnit.MILLISECONDS).take(1)
                .observeOn(AndroidSchedulers.mainThread());
        return timer;
    }

    private Handler getMainHandler() {
        // A new Handler is built on each call; all of them post to the same main looper.
        return new Handler(Looper.getMainLooper());
    }

    private boolean isMainThread() {
        boolean result = false;

        // Threads without a Looper have a null myLooper, so they yield false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result = true;
        }

        return result;
    }

    /**
     * The first byte gives the length, which must be at least 32 and fit in the rest of the data;
     * only the first 32 bytes after it are used, so a prefix of 40 still yields a 32-byte hash.
     */
    private String decodeHash(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        ByteBuffer resp = ByteBuffer.wrap(data);
        int length = resp.get() & 0xFF;
        if (length > resp.remaining() || length < 32) {
            return null;
        }
        ByteBuffer tmp = ByteBuffer.allocate(length);
        tmp.put(resp.array(), 1, length);
        // copy resp to b[] array with bypass the first byte that indicates the number of bytes

        ByteBuffer buf = ByteBuffer.wrap(tmp.array()).order(ByteOrder.BIG_ENDIAN);
        byte[] hash = new byte[32];
        buf.get(hash, 0, 32);
        // Any spaces that ByteUtil puts between bytes are removed.
        String result = ByteUtil.toHexString(hash).replace(" ", "");

        return result;
    }

    private void destroyGatt() {
        // clearAll runs first, so the scan, the timers and the queue are reset before the
        // connection is dropped.
        clearAll();

        if (mBleGatt != null) {
            mBleGatt.disconnect();
            mBleGatt.close();
        }

        // Clearing both fields makes the next executeNext connect again instead of writing to a
        // closed GATT.
        mBleGatt = null;
        mBleGattCharacteristic = null;
    }

    private LeBoxManager getLeBoxManager() {
        return LeBoxManager.getInstanceForApplication(getApplicationContext());
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (mBleAdapter == null) {
            // The adapter is looked up once and cached for the life of the service.
            mBleAdapter = getBluetoothManager().getAdapter();
        }

        return mBleAdapter;
    }

    public class DefaultBinder extends Binder implements ILeBoxBinder {
        @Override
        public ILeBoxService getService() {
            return StarterLeBoxService.this;
        }
    }

    /**
     * One queued command for a mailbox; isRunning marks a write that is already scheduled, and
     * numberOfAttempt counts timeouts and replies against MAX_NUMBER_OF_ATTEMPT.
     */
    private class Execution {
        public int index;
        public String mailboxId;
        public IBoxCommand command;
        public boolean isRunning;
        public int numberOfAttempt;
        public long startTime;
        public long endTime;
    }
}
