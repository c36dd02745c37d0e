// Stand-in for a box reached over BLE (a device), played through Robolectric's Bluetooth shadows:
// it shows up in LE scans as "PelbeVik-<mailbox>", offers the service, characteristic and
// notification descriptor of PelbeVikConf.BLE, and answers each frame written to the
// characteristic, [length][type][fields], with a notification whose value is
// [length][body][status], computed by BoxStandIn.
package com.pelbevik.stubs;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import com.pelbevik.android.common.conf.PelbeVikConf;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class BleBoxStandIn {

    public final BoxStandIn box;
    /** The phone's side of the latest link to the box. */
    public BluetoothGatt gatt;
    /** False for a box whose service lacks its characteristic. */
    public boolean offersCharacteristic = true;
    private final BluetoothManager mManager;
    private final BluetoothDevice mDevice;
    private final Handler mAir = new Handler(Looper.getMainLooper());

    private BleBoxStandIn(Context context, BoxStandIn box, String address) {
        this.box = box;
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mDevice = mManager.getAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName("PelbeVik-" + box.mailboxId);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnection);
    }

    /**
     * A box of that mailbox id and Bluetooth address, which has logged logCount events and shares
     * the code secret of that server.
     */
    public static BleBoxStandIn install(Context context, String mailboxId, String address, int logCount,
                                        BackendStandIn backend) {
        return new BleBoxStandIn(context, BoxStandIn.install(mailboxId, logCount, backend), address);
    }

    /**
     * Sends one advertisement: every LE scan running now sees the box.
     */
    public void advertise() {
        BluetoothAdapter adapter = mManager.getAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(mDevice, -60, new byte[0]);
        }
    }

    private void onConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(PelbeVikConf.BLE.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(PelbeVikConf.BLE.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(PelbeVikConf.BLE.DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (offersCharacteristic) {
            service.addCharacteristic(characteristic);
        }

        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        // The link comes up after connectGatt has returned.
        mAir.post(() -> shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Between the phone's GATT and the app's callback: hands the written frames to the box.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            byte[] answer = box.transceive(Arrays.copyOfRange(frame, 1, 1 + (frame[0] & 0xFF)));
            byte[] framed = ByteBuffer.allocate(answer.length + 1).put((byte) answer.length).put(answer).array();
            // The box answers once the write is over.
            mAir.post(() -> {
                characteristic.setValue(framed);
                mApp.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }
}
