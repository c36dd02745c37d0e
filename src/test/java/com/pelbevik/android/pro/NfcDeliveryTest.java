/*
 * Drives NFC tag handling end to end: each test builds HomeActivity or NfcInputActivity, hands it
 * a tag intent through newIntent, and lets a BoxStandIn registered for mailbox "12345" answer the
 * frames the app sends. The backend from AppTest records the codes handed out, the deliveries and
 * the known logs, so each test checks the activity started, the box's log counter, that backend
 * state and the logs passed to the submit service. NFC is switched on before every test, and the
 * box is installed again each time with its counter at 6.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.stubs.BoxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class NfcDeliveryTest extends AppTest {

    private BoxStandIn box;

    @Before
    public void turnNfcOn() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        box = BoxStandIn.install("12345", 6, backend);
    }

    /**
     * What Android hands the app when the phone touches the box's tag.
     */
    static Intent tagIntent(String mailboxId) {
        // For "12345" the data URI is PelbeVikConf.NFC.url + "/12345/"; MicroNFCStackAPI accepts
        // URIs that start with one of its URLs and finds the box by the whole URI.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(PelbeVikConf.NFC.url + "/" + mailboxId + "/"));
        // MicroNFCStackAPI.activityNewIntent ignores an intent without EXTRA_TAG, so a mock tag is
        // attached even though its contents are never read.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[0], new Bundle[0], 0L));
        return intent;
    }

    /**
     * The logs handed to LogSubmitService, once it has been started with some.
     */
    private ArrayList<Log> waitForSubmittedLogs() throws Exception {
        // Waits for a started service intent carrying a "logs" extra and returns that parcelable
        // list.
        return waitForStartedService(service -> service.hasExtra("logs")).getParcelableArrayListExtra("logs");
    }

    private static ArrayList<Integer> ids(ArrayList<Log> logs) throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Log log : logs) {
            // Each log's data is a serialized PelbeVikLog protobuf, and only its id is compared.
            ids.add(com.pelbevik.proto.LogProtos.PelbeVikLog.parseFrom(log.getData()).getId());
        }
        return ids;
    }

    @Test
    public void tagOnTheHomeDeliveryTabOpensTheBoxAndReadsThreeLogs() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.newIntent(tagIntent("12345"));

        Intent finish = waitForStarted(DeliveryFinishActivity.class);
        assertEquals("12345", finish.getStringExtra("mailboxid"));
        // The opening raised the box's counter from 6 to 7.
        assertEquals(7, box.getLogCounter());
        // Every code the backend handed out was spent on a delivery, so both lists are equal.
        assertEquals(backend.mailboxes.get("12345").codes, backend.mailboxes.get("12345").deliveries);

        ArrayList<Log> logs = waitForSubmittedLogs();
        assertEquals(Arrays.asList(1, 2, 3), ids(logs));
        assertEquals("12345", logs.get(0).getMailboxId());
    }

    @Test
    public void tagOnThePickupTabStartsAPickup() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ActionBar bar = home.get().getSupportActionBar();
        // Tab index 1 is the pickup tab; a tag there leads to the parcel list instead of an
        // opening.
        bar.selectTab(bar.getTabAt(1));
        home.newIntent(tagIntent("12345"));

        Intent list = waitForStarted(ParcelListActivity.class);
        assertEquals("12345", list.getStringExtra("mailboxid"));
        assertEquals(2, list.getParcelableArrayListExtra("parcel_list").size());
        assertEquals(6, box.getLogCounter());
    }

    @Test
    public void nfcScreenReadsFiveLogsAndShowsTheCode() throws Exception {
        // The backend already knows log 2, so the label reports it as the last log and the read
        // continues from 3 up to 7.
        backend.mailboxes.get("12345").logs.put(2, "");
        Intent start = new Intent(context, NfcInputActivity.class).putExtra("input_type", 1);
        ActivityController<NfcInputActivity> nfc = Robolectric.buildActivity(NfcInputActivity.class, start).setup();
        nfc.newIntent(tagIntent("12345"));

        waitForStarted(DeliveryFinishActivity.class);
        String label = ((TextView) nfc.get().findViewById(R.id.label)).getText().toString();
        assertEquals("Authentication code: " + backend.currentCode("12345") + "\nLast log ID: 2", label);

        ArrayList<Log> logs = waitForSubmittedLogs();
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), ids(logs));
        assertEquals("nfc", logs.get(0).getSource().getLabel());
    }

    @Test
    public void refusedCodeIsReplacedByAFreshOneOnTheNextTap() throws Exception {
        Intent start = new Intent(context, NfcInputActivity.class).putExtra("input_type", 1);
        ActivityController<NfcInputActivity> nfc = Robolectric.buildActivity(NfcInputActivity.class, start).setup();
        // With the box out of the field the first tap only fetches a code, and the test waits for
        // that one request.
        box.setInField(false);
        nfc.newIntent(tagIntent("12345"));
        waitUntil(() -> backend.mailboxes.get("12345").codes.size() == 1);
        // Appending a code on the backend means the code the app holds is no longer the latest,
        // and the next tap shows "Authentication failed" with the counter still at 6.
        backend.mailboxes.get("12345").codes.add("100000");

        box.setInField(true);
        nfc.newIntent(tagIntent("12345"));
        waitUntil(() -> "Authentication failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, box.getLogCounter());

        nfc.newIntent(tagIntent("12345"));
        waitForStarted(DeliveryFinishActivity.class);
        // The failed attempt led to a third code being fetched, and the third tap opens the box
        // with it.
        assertEquals(3, backend.mailboxes.get("12345").codes.size());
        assertEquals(7, box.getLogCounter());
    }

    @Test
    public void boxLeavingDuringTheOpeningIsReportedAndTheTabWaitsBeforeTheNextTag() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.newIntent(tagIntent("12345"));
        // The code arrives: the app sends OPEN_BOX, and the phone leaves the tag before the answer.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and sleeps 10 ms whenever the looper is idle, so
        // the loop stops right after mReceiveCode is set and before the box's queued answer to
        // OPEN_BOX runs.
        while (home.get().mReceiveCode == null) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        // Tag.send checks isConnected only when its posted task runs, so leaving the field now
        // makes the queued OPEN_BOX fail with onSent(false) and onDisconnect.
        box.setInField(false);
        waitUntil(() -> "Box disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, box.getLogCounter());
        assertTrue(backend.mailboxes.get("12345").deliveries.isEmpty());

        // A second tag during the opening asks for no code; once the opening is reset, a tag does.
        home.newIntent(tagIntent("12345"));
        ShadowLooper.idleMainLooper();
        // Still one code: the tag that arrived during the failed opening requested none.
        assertEquals(1, backend.mailboxes.get("12345").codes.size());
        // Sleeps 3.5 s of wall time, after which the test expects the opening to be reset so that
        // the next tag requests a second code.
        Thread.sleep(3500);
        home.newIntent(tagIntent("12345"));
        waitUntil(() -> backend.mailboxes.get("12345").codes.size() == 2);
    }
}
