/*
 * Tests the pickup flow: a mailbox id typed into the pickup tab starts ParcelListActivity, scanned
 * ids are fed to its list fragment, and finishing leads through a warning screen with a missing
 * count and a confirmation dialog to the success screen. Started intents are passed through a
 * Parcel before they are used, the way the system would deliver them. Backend mailbox "12345"
 * holds PV0001 and PV0002, "90000" validates scans for PV0003 and PV0004, and "23456" has no
 * parcels, which gives one test per case plus an adapter-level check of recycled rows.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.pelbevik.android.common.enumeration.RequestCode;
import com.pelbevik.android.pro.adapter.ParcelArrayAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Native graphics, so drawables and bitmaps loaded into the dialogs and rows have real content to
 * check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupTest extends AppTest {

    /**
     * The intent as the system hands it on: written to a parcel and read back.
     */
    private Intent started(Class<?> to) throws Exception {
        // Writing the intent to a parcel and reading it back drops anything that would not survive
        // the trip between processes, so the extras the next screen reads are the parcelled ones.
        Parcel parcel = Parcel.obtain();
        waitForStarted(to).writeToParcel(parcel, 0);
        // Rewinds to the start; reading without this would begin past the written data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private HomeActivity pickupAt(String mailboxId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 1 finds the pickup tab's fragment.
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        EditText edit = (EditText) tab.getView().findViewById(R.id.edittext_mailboxid);
        edit.setText(mailboxId);
        // An Enter key-down on the id field submits it; no button is pressed.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return home;
    }

    private ParcelListActivity parcelList(String mailboxId) throws Exception {
        pickupAt(mailboxId);
        Intent intent = started(ParcelListActivity.class);
        return Robolectric.buildActivity(ParcelListActivity.class, intent).setup().get();
    }

    /**
     * Taps done, checks that the warning screen shows the given count of missing parcels, confirms
     * with the dialog's positive button and waits until the success screen is started.
     */
    private void declareMissing(ParcelListActivity list, String count) throws Exception {
        list.findViewById(R.id.button_done).performClick();
        PickupFinishedWithWarningActivity warning = Robolectric.buildActivity(PickupFinishedWithWarningActivity.class,
                started(PickupFinishedWithWarningActivity.class)).setup().get();
        assertEquals(count, ((TextView) warning.findViewById(R.id.text_number)).getText().toString());
        warning.findViewById(R.id.button_finish).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        started(PickupFinishedWIthSuccessActivity.class);
    }

    @Test
    public void missingParcelsAreDeclaredAfterThePickup() throws Exception {
        ParcelListActivity list = parcelList("12345");
        // Opening the list leads to a second code request, and the list shows that second code
        // once it arrives.
        waitUntil(() -> backend.mailboxes.get("12345").codes.size() == 2);
        waitUntil(() -> ((TextView) list.findViewById(R.id.text_code_received)).getText().toString()
                .equals(backend.mailboxes.get("12345").codes.get(1)));
        assertEquals(2, ((ListView) list.findViewById(R.id.list_scanid)).getCount());

        declareMissing(list, "2");
        // Both parcels of "12345" were left unscanned, so both are declared missing and the
        // mailbox ends up with no parcels.
        assertEquals(Arrays.asList("PV0001", "PV0002"), backend.mailboxes.get("12345").declaredMissing);
        assertTrue(backend.mailboxes.get("12345").parcels.isEmpty());
    }

    @Test
    public void centralDeliveryPointValidatesScannedParcels() throws Exception {
        ParcelListActivity list = parcelList("90000");
        ListView rows = (ListView) list.findViewById(R.id.list_scanid);
        // Lays out the list's rows so getChildAt returns real row views.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Fragment fragment = list.getSupportFragmentManager().findFragmentByTag("fragment_package_list");
        // Plays the scanner's result for the row just tapped, as the fragment would receive it
        // from the scanning activity.
        fragment.onActivityResult(RequestCode.RETRIEVE_SCANNING_RESULTS.getValue(), Activity.RESULT_OK,
                new Intent().putExtra("result", "PV0004"));
        waitUntil(() -> backend.mailboxes.get("90000").pickedUp.contains("PV0004"));
        // PV0004 is row 1; once the backend records the pickup, that row's icon becomes
        // icon_checked.
        waitUntil(() -> shadowOf(((ImageView) rows.getAdapter().getView(1, null, rows)
                .findViewById(R.id.image_qrcode)).getDrawable()).getCreatedFromResId() == R.drawable.icon_checked);

        // A scan id the list does not know is refused with an alert, and nothing is recorded.
        fragment.onActivityResult(RequestCode.RETRIEVE_SCANNING_RESULTS.getValue(), Activity.RESULT_OK,
                new Intent().putExtra("result", "PV9999"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This scanID is not recognized.", shadowOf(alert).getMessage().toString());

        // Only PV0003 remains unscanned, so the warning screen counts 1.
        declareMissing(list, "1");
        assertEquals(Arrays.asList("PV0003"), backend.mailboxes.get("90000").declaredMissing);
    }

    @Test
    public void parcelPhotoIsLoadedWithTheCourierCredentials() throws Exception {
        ParcelListActivity list = parcelList("12345");
        ListView rows = (ListView) list.findViewById(R.id.list_scanid);
        shadowOf(rows).populateItems();

        rows.getChildAt(0).findViewById(R.id.image_qrcode).performClick();
        final MaterialDialog photo = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picasso batches its results with a delay on its own looper, which runs on the app's clock.
        waitAsClockRuns(() -> ((TextView) photo.getCustomView().findViewById(R.id.help)).getText().toString().equals("Pinch to zoom"));
        assertTrue(((ImageView) photo.getCustomView().findViewById(R.id.preview)).getDrawable() != null);

        // Row 1's parcel has no photo to show, so the dialog reports it and hides its progress
        // bar.
        rows.getChildAt(1).findViewById(R.id.image_qrcode).performClick();
        final MaterialDialog missing = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitAsClockRuns(() -> ((TextView) missing.getCustomView().findViewById(R.id.help)).getText().toString().equals("No image found"));
        assertEquals(View.GONE, missing.getCustomView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void recycledRowDropsThePhotoOfItsFormerParcel() throws Exception {
        Gson gson = new Gson();
        // The first parcel has a photo and a mailbox; the second has only a transit point and no
        // photo.
        ParcelArrayAdapter adapter = new ParcelArrayAdapter(context, Arrays.asList(
                gson.fromJson("{\"Id\": 1, \"Scan\": \"PV0001\", \"MailboxId\": 12345, \"Photo\": \"photos/PV0001.png\", \"Type\": \"PICKUP\"}", com.pelbevik.android.common.rest.model.Parcel.class),
                gson.fromJson("{\"Id\": 5, \"Scan\": \"PV0005\", \"TransitPointId\": 20, \"Type\": \"PICKUP\"}", com.pelbevik.android.common.rest.model.Parcel.class)));
        ListView rows = new ListView(context);
        View row = adapter.getView(0, null, rows);
        assertTrue(row.findViewById(R.id.image_qrcode).hasOnClickListeners());
        // Passing the first row back as convertView for position 1 reuses it, and the photo click
        // listener set for PV0001 has to be gone.
        assertFalse(adapter.getView(1, row, rows).findViewById(R.id.image_qrcode).hasOnClickListeners());
    }

    @Test
    public void emptyPickupListIsReported() throws Exception {
        HomeActivity home = pickupAt("23456");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No waiting packets in the box: 23456",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An empty mailbox shows the alert and starts no activity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
