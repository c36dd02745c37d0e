/*
 * Tests courier registration through the settings screen: setting the phone number preference
 * makes the backend send an SMS code, and setting the SMS code preference to that code registers
 * the courier and stores the token in UserManager. Each step is confirmed by waiting for a dialog
 * title, and errors appear as an "Error" dialog, whose content also updates on a later rejected
 * number. One test also stops and restarts the screen while a request is still unanswered, then
 * checks that a new number still gets its SMS code.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.android.common.widget.EditTextPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTest {

    private SettingsActivity.SettingsFragment openSettings() {
        return fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
    }

    private static SettingsActivity.SettingsFragment fragment(ActivityController<SettingsActivity> settings) {
        // The settings fragment sits directly in the activity's content view.
        return (SettingsActivity.SettingsFragment) settings.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    @Test
    public void phoneNumberThenSmsCodeRegistersTheCourier() throws Exception {
        SettingsActivity.SettingsFragment settings = openSettings();
        String phone = "+33698765432";

        ((EditTextPreference) settings.findPreference("p_account_phone_number")).setText(phone);
        waitForDialog("SMS code");

        ((EditTextPreference) settings.findPreference("p_account_sms_code")).setText(backend.smsSentTo(phone));
        waitForDialog("Success");
        // After success, the current user's token is the one the backend issued for that phone.
        assertEquals(backend.tokenOf(phone), UserManager.getDefaultUserManager(context).getCurrentUser().token);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        // The home screen built after registration shows ic_settings as its settings menu icon.
        assertEquals(R.drawable.ic_settings,
                shadowOf(menu.findItem(R.id.action_settings).getIcon()).getCreatedFromResId());
    }

    @Test
    public void requestLeftUnansweredWhenTheScreenStopsDoesNotBlockTheNext() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditTextPreference) fragment(settings).findPreference("p_account_phone_number")).setText("+33698765432");
        // The screen is stopped and restarted while the first registration request is still
        // unanswered; the second number must still get its "SMS code" dialog.
        settings.pause().stop().restart().resume();

        ((EditTextPreference) fragment(settings).findPreference("p_account_phone_number")).setText("+33698765433");
        waitForDialog("SMS code");
    }

    @Test
    public void wrongSmsCodeAndInvalidPhoneNumberShowTheirErrors() throws Exception {
        SettingsActivity.SettingsFragment settings = openSettings();

        ((EditTextPreference) settings.findPreference("p_account_phone_number")).setText("+33698765432");
        waitForDialog("SMS code");
        ((EditTextPreference) settings.findPreference("p_account_sms_code")).setText("0000");
        // waitForDialog returns the message of the dialog with that title.
        assertEquals("An error occurred while registering user.", waitForDialog("Error"));

        final MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) settings.findPreference("p_account_phone_number")).setText("12");
        // "12" is rejected with a new message in the same error dialog, and no token is stored.
        waitUntil(() -> error.getContentView().getText().toString().equals("Please check your phone number."));
        assertEquals("", UserManager.getDefaultUserManager(context).getCurrentUser().token);
    }
}
