/*
 * Robolectric tests that turn Bluetooth LE on, install a box for mailbox "12345" backed by the
 * shared backend, and record every LeBoxManager event in a list. Each test binds a starter or
 * owner service through LeBoxManager, drives commands, and then waits with waitFor. waitFor
 * removes the first matching event from the list, so one event never satisfies two waits. Scans
 * find the box only after box.advertise(), which the tests call once BOX_START_SCANNING has
 * arrived.
 */
package com.pelbevik.android.common.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelbevik.android.common.bluetooth.service.OwnerLeBoxService;
import com.pelbevik.android.common.bluetooth.service.StarterLeBoxService;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;
import com.pelbevik.android.common.util.ByteUtil;
import com.pelbevik.android.pro.AppTest;
import com.pelbevik.proto.LogProtos;
import com.pelbevik.stubs.BleBoxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An app's part, as the starter and owner apps play it: binds a box service through LeBoxManager
 * and drives it through ILeBoxService, reading the results from LeBoxManager.observe().
 */
public class LeBoxServiceTest extends AppTest {

    /**
     * The event subscription appends to this list while waitFor reads it, so the list is
     * synchronized, and waitFor also holds its lock while iterating.
     */
    private final List<LeBoxEvent> events = Collections.synchronizedList(new ArrayList<LeBoxEvent>());
    private BleBoxStandIn box;

    @Before
    public void turnBluetoothOn() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The box starts with 3 logs. The owner sync uploads ids 1 to 3, an accepted open raises
        // the counter to 4, and a refused open leaves it at 3.
        box = BleBoxStandIn.install(context, "12345", "00:11:22:33:44:55", 3, backend);
        // The subscription is made before any service is bound, so no event of the test is missed.
        LeBoxManager.getInstanceForApplication(context).observe().subscribe(event -> events.add((LeBoxEvent) event));
    }

    /**
     * Creates the service and registers its binder, so that context.bindService connects to it. It
     * then binds through LeBoxManager with a delegate that forwards to the test context and
     * records the connected service, and waits until onBoxServiceConnect has run.
     */
    private ILeBoxService bind(LeBoxManager.ServiceType type, Class<? extends Service> serviceClass) throws Exception {
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, serviceClass), service.onBind(null));
        // A one-element array, because the anonymous delegate can only assign through an
        // effectively final variable.
        final ILeBoxService[] bound = new ILeBoxService[1];
        LeBoxManager.getInstanceForApplication(context).bind(new LeBoxDelegate() {
            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                return context.bindService(intent, connection, flags);
            }

            @Override
            public void unbindService(ServiceConnection connection) {
                context.unbindService(connection);
            }

            @Override
            public Context getApplicationContext() {
                return context;
            }

            @Override
            public void onBoxServiceConnect(ILeBoxService service) {
                bound[0] = service;
            }
        }, type);
        waitUntil(() -> bound[0] != null);
        return bound[0];
    }

    /**
     * Polls as the clock runs until the list holds an event of the given type and command, then
     * removes and returns it. A null command matches only events whose command type is null.
     */
    private LeBoxEvent waitFor(final LeBoxEvent.Type type, final Type command) throws Exception {
        final LeBoxEvent[] found = new LeBoxEvent[1];
        waitAsClockRuns(() -> {
            synchronized (events) {
                for (LeBoxEvent event : events) {
                    if (event.getType() == type && event.getCommandType() == command) {
                        found[0] = event;
                        // The method returns right after the removal, so the iterator is never
                        // used once the list has changed.
                        events.remove(event);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private ReceiveCode receiveCode() {
        // Blocks on the default Api until it returns a fresh receive code for mailbox 12345.
        return Api.getDefaultApi(context).mailbox().receiveCode("12345").toBlocking().first();
    }

    private static TagAuthorization tag(String id, int level) {
        TagAuthorization tag = new TagAuthorization();
        tag.tag_id = id;
        tag.level = level;
        return tag;
    }

    /**
     * Drops the box's latest link, as a box going out of range does, and returns it.
     */
    private BluetoothGatt drop(BleBoxStandIn box) {
        BluetoothGatt link = box.gatt;
        // The shadow reports a disconnect on the current link's device, and the callers then check
        // that the service closed that link.
        shadowOf(link.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        return link;
    }

    /**
     * Binds the owner service and syncs that box's mailbox, until the sync ends.
     */
    private OwnerLeBoxService syncOwner(BleBoxStandIn box) throws Exception {
        OwnerLeBoxService owner = (OwnerLeBoxService) bind(LeBoxManager.ServiceType.OWNER, OwnerLeBoxService.class);
        // The mailbox id must be set before syncing starts, and the box advertises only after
        // scanning has begun, so the scan can find it.
        owner.setMailboxId(box.box.mailboxId);
        owner.startSyncing();
        waitFor(LeBoxEvent.Type.BOX_START_SCANNING, null);
        box.advertise();
        waitFor(LeBoxEvent.Type.BOX_CONNECTED, null);
        // BOX_END_SYNCING also arrives when a sync fails, so this helper serves failing boxes as
        // well.
        waitFor(LeBoxEvent.Type.BOX_END_SYNCING, null);
        return owner;
    }

    private void runLogSubmitService() throws Exception {
        // Finds the LogSubmitService start the service requested and runs it; the tests then read
        // the uploaded logs from the backend.
        runLogSubmitService(waitForStartedService(
                service -> service.getComponent().getClassName().equals(LogSubmitService.class.getName())));
    }

    @Test
    public void starterScansOpensReadsAndWritesTheTags() throws Exception {
        ILeBoxService service = bind(LeBoxManager.ServiceType.STARTER, StarterLeBoxService.class);
        service.startScan();
        waitFor(LeBoxEvent.Type.BOX_START_SCANNING, null);
        box.advertise();
        assertEquals("12345", waitFor(LeBoxEvent.Type.BOX_FOUND, null).getMailboxId());
        // getDevices lists the mailbox ids the scan has found.
        assertEquals(Arrays.asList("12345"), service.getDevices());

        service.openBox("12345", receiveCode());
        waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.OPEN_BOX);
        // The accepted open adds one log to the box, taking its counter from 3 to 4.
        assertEquals(4, box.box.getLogCounter());

        // Reading with argument 0 returns the log whose id is 1.
        service.getLog("12345", (short) 0);
        LeBoxEvent log = waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.GET_LOG);
        assertEquals(1, ((LogProtos.PelbeVikLog) log.getExtra("log")).getId());

        service.setTagAuthorization("12345", Arrays.asList(tag("0A0B0C0D", 1), tag("01020304", 2)));
        // The two tags report progress one by one: 1/2 gives 0.5, then 2/2 gives 1.0. A delta of 0
        // demands exact values.
        assertEquals(0.5f, waitFor(LeBoxEvent.Type.BOX_PROGRESS_SYNCING, Type.SET_AUTHORIZATION_TAG).getFloatExtra("progress", 0), 0);
        assertEquals(1.0f, waitFor(LeBoxEvent.Type.BOX_PROGRESS_SYNCING, Type.SET_AUTHORIZATION_TAG).getFloatExtra("progress", 0), 0);
        assertEquals(2, box.box.tags.size());

        service.retrieveHash("12345");
        String hash = waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.RETRIEVE_HASH).getStringExtra("hash", null);
        // The event's hash is the box's tag hash written as hex with the spaces removed.
        assertEquals(ByteUtil.toHexString(box.box.tagHash()).replace(" ", ""), hash);

        assertTrue(shadowOf(drop(box)).isClosed());
    }

    @Test
    public void boxRefusingAStaleCodeFailsTheCommandWithItsReasonThenTheNextOneRuns() throws Exception {
        ILeBoxService service = bind(LeBoxManager.ServiceType.STARTER, StarterLeBoxService.class);
        service.startScan();
        waitFor(LeBoxEvent.Type.BOX_START_SCANNING, null);
        box.advertise();
        waitFor(LeBoxEvent.Type.BOX_FOUND, null);

        // A second code is fetched before the first is used, so the open sends the older one,
        // which the box refuses.
        ReceiveCode stale = receiveCode();
        receiveCode();
        service.openBox("12345", stale);
        // Queued behind the failing open; its later success shows the queue moves on after a
        // failure.
        service.getStatus("12345");
        assertEquals("Authentication failed",
                waitFor(LeBoxEvent.Type.BOX_COMMAND_FAILED, Type.OPEN_BOX).getStringExtra("reason", null));
        // The refused open adds no log, so the counter stays at 3.
        assertEquals(3, box.box.getLogCounter());
        waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.GET_STATUS);
    }

    @Test
    public void starterConnectsAgainAfterABoxWithoutItsCharacteristic() throws Exception {
        ILeBoxService service = bind(LeBoxManager.ServiceType.STARTER, StarterLeBoxService.class);
        // Without the characteristic, the first connection is expected to be closed. A command
        // issued after restoring the characteristic must connect again and succeed.
        box.offersCharacteristic = false;
        service.startScan();
        waitFor(LeBoxEvent.Type.BOX_START_SCANNING, null);
        box.advertise();
        waitFor(LeBoxEvent.Type.BOX_FOUND, null);
        service.getStatus("12345");
        // Waits until the link without the characteristic is closed before the box offers the
        // characteristic again.
        waitUntil(() -> box.gatt != null && shadowOf(box.gatt).isClosed());

        box.offersCharacteristic = true;
        service.getStatus("12345");
        waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.GET_STATUS);
    }

    @Test
    public void starterStopsItsScanWhenDestroyed() throws Exception {
        ILeBoxService service = bind(LeBoxManager.ServiceType.STARTER, StarterLeBoxService.class);
        service.startScan();
        waitFor(LeBoxEvent.Type.BOX_START_SCANNING, null);
        ((Service) service).onDestroy();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void ownerSyncsTheTagsUploadsTheLogsAndOpensTheBox() throws Exception {
        ILeBoxService service = syncOwner(box);
        assertEquals(2, box.box.tags.size());
        String hash = ByteUtil.toHexString(box.box.tagHash()).replace(" ", "");
        // The backend receives the tag hash without this thread waiting for it, so the test polls
        // until the backend's hash matches the box's.
        waitUntil(() -> hash.equals(backend.mailboxes.get("12345").tagHash));

        runLogSubmitService();
        // The box's three logs reach the backend as ids 1 to 3, and log 3 is recorded with the
        // source "ble".
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(backend.mailboxes.get("12345").logs.keySet()));
        assertEquals("ble", backend.mailboxes.get("12345").logSources.get(3));

        // The box is busy and refuses the first write: the open is sent again.
        shadowOf(box.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The write result is set to busy before the open and reset to success right after it, so
        // the retried write can succeed.
        service.openBox("12345", receiveCode());
        shadowOf(box.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        waitFor(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, Type.OPEN_BOX);
        runLogSubmitService();
        // The open's new log, id 4, is uploaded by a second run of the submit service.
        assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<>(backend.mailboxes.get("12345").logs.keySet()));

        assertTrue(shadowOf(drop(box)).isClosed());
    }

    @Test
    public void ownerEndsASyncThatFails() throws Exception {
        // A second box for mailbox 99999 with 0 logs; its sync fails, yet it must still end with
        // isSyncing false.
        BleBoxStandIn unknown = BleBoxStandIn.install(context, "99999", "00:11:22:33:44:66", 0, backend);
        assertFalse(syncOwner(unknown).isSyncing());
    }

    @Test
    public void ownerEndsASyncOfAMultipleOfTwentyTags() throws Exception {
        // Exactly twenty tags, with ids "00000000" to "00000013" from %08X. The sync must still
        // end and write all 20 to the box.
        JsonArray tags = new JsonArray();
        for (int i = 0; i < 20; i++) {
            JsonObject tag = new JsonObject();
            tag.addProperty("tag", String.format("%08X", i));
            tag.addProperty("authorization", 1);
            tags.add(tag);
        }
        backend.mailboxes.get("12345").tags = tags;
        assertFalse(syncOwner(box).isSyncing());
        assertEquals(20, box.box.tags.size());
    }

    @Test
    public void ownerReportsABoxThatIsNeverFound() throws Exception {
        ILeBoxService service = bind(LeBoxManager.ServiceType.OWNER, OwnerLeBoxService.class);
        // A short scan duration makes the scan end soon. Nothing advertises mailbox 99999, so
        // BOX_NOT_FOUND follows with that id.
        service.setScanDuration(300);
        service.getStatus("99999");
        assertEquals("99999", waitFor(LeBoxEvent.Type.BOX_NOT_FOUND, null).getMailboxId());
    }
}
