/*
 * Builds the common widgets inside Robolectric with native graphics, so drawn pixels can be read
 * back. Each custom view is built from an attribute set, drawn into a 100x100 bitmap by draw, and
 * checked at chosen pixels or by its listener calls. The settings and wait-dialog tests drive
 * whole activities through their lifecycle with ActivityController and check what holds after a
 * stop or a fresh start. JUnit creates a new instance for each test method, so the activity field
 * is rebuilt for every test.
 */
package com.pelbevik.android.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.R;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.android.common.util.FragmentActivityToolbox;
import com.pelbevik.android.pro.AccessDeniedActivity;
import com.pelbevik.android.pro.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * An AccessDeniedActivity taken through setup, which creates, starts and resumes it; it is the
     * context and host for the views built in the tests.
     */
    private final Activity activity = Robolectric.buildActivity(AccessDeniedActivity.class).setup().get();

    /**
     * Lays the view out at exactly 100 by 100 pixels at the origin and draws it into a new
     * ARGB_8888 bitmap. Without the measure and layout passes the view would have no size and
     * would draw nothing. Callers read pixels at coordinates from 0 to 99.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void countDownWarnsFinishesAndDrawsItsColors() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fillColor, "#ff0000ff")
                .addAttribute(R.attr.strokeWidth, "10px")
                .build();
        CountDownView countDown = new CountDownView(activity, attrs);
        activity.setContentView(countDown);
        final List<String> calls = new ArrayList<>();
        countDown.setOnCountDownListener(new CountDownView.OnCountDownListener() {
            @Override
            public void onWarn(CountDownView v) {
                calls.add("warn");
            }

            @Override
            public void onFinish(CountDownView v) {
                calls.add("finish");
            }
        });
        // The pixel at (50, 5) is halfway across and inside the top 10 pixels that the stroke
        // width spans, and it must carry the fillColor attribute's value.
        assertEquals(0xff0000ff, draw(countDown).getPixel(50, 5));

        countDown.start();
        // After start, 34 seconds of main-looper time must give exactly one listener call, and 12
        // seconds more (46 in all) must add the second. The final check shows that the order was
        // warn, then finish.
        ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
        assertEquals(1, calls.size());
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals("[warn, finish]", calls.toString());
    }

    @Test
    public void ledDrawsItsStrokeAndStateColors() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.strokeColor, "#ffff0000")
                .addAttribute(R.attr.strokeWidth, "10px")
                .build();
        LedView led = new LedView(activity, attrs);
        led.setState(LedView.State.CONNECTED);
        Bitmap bitmap = draw(led);
        // The centre pixel shows the CONNECTED state colour, while (50, 6), inside the 10px stroke
        // at the top edge, shows the strokeColor attribute.
        assertEquals(0xff5da251, bitmap.getPixel(50, 50));
        assertEquals(0xffff0000, bitmap.getPixel(50, 6));
    }

    @Test
    public void alignedButtonReadsItsAlignmentsAndDrawsWithAndWithoutItsIcon() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawableAlignment, "bottom")
                .addAttribute(R.attr.textAlignment, "center")
                .build();
        AlignedButton button = new AlignedButton(activity, attrs);
        // The attribute value "bottom" must read back as 8; the textAlignment value is exercised
        // only through the drawing below.
        assertEquals(8, button.getDrawableAlignment());

        ColorDrawable icon = new ColorDrawable(0xff0000ff);
        icon.setBounds(0, 0, 20, 20);
        button.setText("Open");
        // Drawing once with a 20 by 20 left icon and once with no icon runs both drawing paths;
        // the first draw only has to finish without throwing.
        button.setCompoundDrawables(icon, null, null, null);
        draw(button);
        button.setCompoundDrawables(null, null, null, null);
        assertNotNull(draw(button));
    }

    @Test
    public void textPreferenceSummaryShowsItsTextOrUndefined() {
        // A preference with no text set shows "undefined" as its summary; one with text, here in a
        // URI-typed field, shows the text itself.
        assertEquals("undefined", new EditTextPreference(activity, null).getSummary().toString());

        EditTextPreference uri = new EditTextPreference(activity, null);
        uri.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        uri.setText("https://box.example.org");
        assertEquals("https://box.example.org", uri.getSummary().toString());
    }

    @Test
    public void screenTitleIsSkippedWithoutAnActionBar() {
        ActivityController<AppCompatActivity> bare = Robolectric.buildActivity(AppCompatActivity.class);
        bare.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // The theme has no action bar, so setActionBarTitle must return without throwing; the test
        // has no assertion and passes once the call completes.
        new FragmentActivityToolbox().setActionBarTitle(bare.setup().get(), "Delivery mode");
    }

    /**
     * Finds the settings fragment in the activity's content container and builds the row view of
     * the "p_account" preference. The fragment's list is passed as the parent, so the row inflates
     * as it would on screen.
     */
    private static View accountCategory(ActivityController<SettingsActivity> settings) {
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        return fragment.findPreference("p_account").getView(null, list);
    }

    @Test
    public void settingsShowTheirSummariesAndTheBadgeWhileTheAccountIsIncomplete() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // With the account incomplete, the badge in the account row is visible and the phone
        // number summary reads "undefined".
        assertEquals(View.VISIBLE, accountCategory(settings).findViewById(R.id.badge).getVisibility());
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("undefined", fragment.findPreference("p_account_phone_number").getSummary().toString());
        assertEquals("English", fragment.findPreference("p_preferences_language").getSummary().toString());
        // The first settings screen is paused and stopped before the user changes, then a new
        // activity is built so that its preferences read the saved user.
        settings.pause().stop();

        UserManager users = UserManager.getDefaultUserManager(activity);
        User user = users.getCurrentUser();
        user.phone_number = "+33612345678";
        user.sms_code = "1234";
        // Saving a phone number and an SMS code through the default UserManager completes the
        // account, so the new screen makes the badge INVISIBLE rather than GONE.
        users.save(user);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.INVISIBLE, accountCategory(settings).findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void waitDialogShowsUntilClosedEvenInTheBackground() {
        ActivityController<AccessDeniedActivity> controller = Robolectric.buildActivity(AccessDeniedActivity.class).setup();
        Activity activity = controller.get();
        FragmentActivityToolbox toolbox = new FragmentActivityToolbox();
        toolbox.showWaitDialog(activity, "Requesting code");
        // Idling the main looper lets posted work run, so the dialog is shown before it is
        // inspected.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Requesting code", ((MaterialDialog) dialog).getTitleView().getText().toString());
        assertEquals("Please wait…", ((TextView) ((MaterialDialog) dialog).getContentView()).getText().toString());
        assertTrue(dialog.isShowing());

        toolbox.closeWaitDialog(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // The request ends while the screen is in the background, its state saved.
        toolbox.showWaitDialog(activity, "Requesting code");
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        // Pausing, saving instance state and stopping puts the activity in the background with its
        // state saved. closeWaitDialog must still dismiss the dialog shown earlier, which the last
        // check reads from that same object.
        controller.pause().saveInstanceState(new Bundle()).stop();
        toolbox.closeWaitDialog(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
