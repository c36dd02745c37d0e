/*
 * Starts HomeActivity and checks its action bar tabs, its titles and its startup dialogs. The
 * first test also checks that the application is ProApplication, then switches to the second tab
 * and reads the title again. The second test turns on the NFC feature with the adapter disabled
 * and looks for the NFC warning among all shown dialogs.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.v7.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTabsAndAsksForTheAccount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ProApplication);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling runs posted work, so the titles and the account dialog are in place before they
        // are read.
        ShadowLooper.idleMainLooper();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Delivery", bar.getTabAt(0).getText());
        assertEquals("Pickup", bar.getTabAt(1).getText());
        assertEquals("Delivery mode", bar.getTitle());

        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        assertEquals("Pickup mode", bar.getTitle());

        // This class saves no user, unlike the AppTest subclasses, and the latest dialog is the
        // account prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Account", ((MaterialDialog) dialog).getTitleView().getText().toString());
    }

    @Test
    public void nfcSwitchedOffIsReported() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);

        Robolectric.buildActivity(HomeActivity.class).setup();
        boolean reported = false;
        // Several dialogs can be shown at startup, so every shown dialog is checked, not only the
        // latest. Each is cast to MaterialDialog to read its title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            reported |= "NFC is turned off".equals(((MaterialDialog) dialog).getTitleView().getText().toString());
        }
        assertTrue(reported);
    }
}
