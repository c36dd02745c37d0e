/*
 * Drives the delivery flow against the backend. A mailbox id is typed or scanned on the first tab
 * of HomeActivity, ReceiveCodeActivity shows the code the backend issued, and
 * DeliveryFinishActivity closes the flow. Robolectric does not launch started activities itself,
 * so each step waits for the intent the app starts and builds the next activity from it by hand.
 * The backend's mailbox records hold the codes issued and the deliveries made, and the assertions
 * compare the screens with those records. Bad ids, unknown mailboxes, code expiry and a missing
 * network each get their own test.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelbevik.android.common.enumeration.ActionType;
import com.pelbevik.android.common.enumeration.InputType;
import com.pelbevik.android.common.enumeration.RequestCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class DeliveryTest extends AppTest {

    private HomeActivity home;

    /**
     * Builds a new HomeActivity and returns the page at position 0 of R.id.pager, found under the
     * tag FragmentPagerAdapter gives it. home keeps the activity for later checks.
     */
    private Fragment deliveryTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    /**
     * Types the id into the delivery tab and sends an Enter key-down, which submits it as a user
     * would.
     */
    private void typeMailboxId(String id) {
        EditText edit = (EditText) deliveryTab().getView().findViewById(R.id.edittext_mailboxid);
        edit.setText(id);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedMailboxIdIsDeliveredWithTheReceivedCode() throws Exception {
        typeMailboxId("12345");
        Intent receive = waitForStarted(ReceiveCodeActivity.class);

        ReceiveCodeActivity receiveCode = Robolectric.buildActivity(ReceiveCodeActivity.class, receive).setup().get();
        // The code shown is the first one the backend issued for mailbox 12345.
        assertEquals(backend.mailboxes.get("12345").codes.get(0), text(receiveCode, R.id.text_code_received));
        assertEquals("Mailbox ID: 12345", text(receiveCode, R.id.text_mailboxid));
        assertEquals("Type the following code on the keypad.", text(receiveCode, R.id.instructionTextView));

        receiveCode.findViewById(R.id.button_no).performClick();
        // Answering no asks for another code, and the wait ends once the backend holds two codes
        // and the screen shows the second.
        waitUntil(() -> backend.mailboxes.get("12345").codes.size() == 2
                && text(receiveCode, R.id.text_code_received).equals(backend.mailboxes.get("12345").codes.get(1)));

        receiveCode.findViewById(R.id.button_yes).performClick();
        Intent finish = waitForStarted(DeliveryFinishActivity.class);
        // Answering yes delivers with the code on screen, so the recorded deliveries equal only
        // the second code, codes.subList(1, 2).
        assertEquals(backend.mailboxes.get("12345").codes.subList(1, 2), backend.mailboxes.get("12345").deliveries);

        DeliveryFinishActivity finished = Robolectric.buildActivity(DeliveryFinishActivity.class, finish).setup().get();
        assertEquals("12345", text(finished, R.id.text_mailboxid));
        assertEquals("Delivery finished", text(finished, R.id.instructionTextView));
        finished.findViewById(R.id.button_finish).performClick();
        // Finishing sends the user to the device home screen: the started intent is ACTION_MAIN
        // with CATEGORY_HOME.
        Intent out = shadowOf(finished).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, out.getAction());
        assertEquals(true, out.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void expiredCodeIsReplacedByANewOne() throws Exception {
        // The screen is opened directly with code 111111, which the backend never issued, so the
        // backend's code list for 12345 starts empty.
        Intent intent = new Intent(context, ReceiveCodeActivity.class).putExtra("mailboxid", "12345")
                .putExtra("code_received", "111111").putExtra("action_type", ActionType.DELIVERY.getValue())
                .putExtra("input_type", InputType.KEYPAD.getCode());
        ReceiveCodeActivity receiveCode = Robolectric.buildActivity(ReceiveCodeActivity.class, intent).setup().get();
        assertEquals("111111", text(receiveCode, R.id.text_code_received));

        // Moving the clock 46 seconds ahead lets the code expire. The screen must then fetch
        // exactly one new code and show it.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        waitUntil(() -> backend.mailboxes.get("12345").codes.size() == 1
                && text(receiveCode, R.id.text_code_received).equals(backend.mailboxes.get("12345").codes.get(0)));
    }

    @Test
    public void scannedCodeRequestsADeliveryCode() throws Exception {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).create().get();
        // A QR code with a URL ending in 12345 ends the scanner with RESULT_OK. Passing its result
        // intent to the delivery tab as the scanning request's result starts ReceiveCodeActivity
        // for that mailbox with the backend's first code.
        scanner.handleResult(new Result("http://delivery-box.example/12345", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        deliveryTab().onActivityResult(RequestCode.RETRIEVE_SCANNING_RESULTS.getValue(),
                Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent receive = waitForStarted(ReceiveCodeActivity.class);
        assertEquals("12345", receive.getStringExtra("mailboxid"));
        assertEquals(backend.mailboxes.get("12345").codes.get(0), receive.getStringExtra("code_received"));
    }

    @Test
    public void scannerAcceptsParcelNumbersAndRefusesOtherCodes() {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).create().get();
        // The number 10000 is passed back as the result. The number 9999 is refused with
        // RESULT_CANCELED, and the same extra carries the error text.
        scanner.handleResult(new Result("10000", null, null, BarcodeFormat.QR_CODE));
        assertEquals("10000", shadowOf(scanner).getResultIntent().getStringExtra("result"));

        scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).create().get();
        scanner.handleResult(new Result("9999", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals("This barcode is not recognized.", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void malformedIdIsRefusedWithAToast() {
        typeMailboxId("12");
        // A 2-digit id is refused on the device: a toast gives the 5 to 9 digit rule and no
        // activity is started.
        assertEquals("The mailbox id must have 5 to 9 digits.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void unknownMailboxShowsTheForbiddenMessage() throws Exception {
        typeMailboxId("99999");
        // The backend does not know mailbox 99999, and the app shows its answer in this error
        // dialog.
        assertEquals("Cannot have access to the resource. Please verify your account information.", waitForDialog("Error"));
    }

    @Test
    public void offlineShowsTheBadNetworkDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows the network error. The backend's code count stays
        // 0, so no code request reached it.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeMailboxId("12345");
        assertEquals("Please check your network connection.", waitForDialog("Error"));
        assertEquals(0, backend.mailboxes.get("12345").codes.size());
    }
}
