/*
 * Tests problem reporting for mailbox "12345": a description and an optional photo are sent to the
 * backend, which keeps each report with the photo in Base64. The photo path plays out the whole
 * camera round trip: a camera feature and a capturing activity are registered, a media provider
 * answers Android's query for the output file, a blue JPEG is written where the capture intent
 * asks, and the screen is recreated before the result comes back. The photo then passes a preview
 * dialog before it becomes the thumbnail. A description of only spaces is refused, and nothing is
 * stored.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Installs ShadowCameraPackageManager for every test in this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReportProblemTest.ShadowCameraPackageManager.class)
public class ReportProblemTest extends AppTest {

    /**
     * Robolectric's package manager lists no system features; this device lists its camera.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowCameraPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected FeatureInfo[] getSystemAvailableFeatures() {
            FeatureInfo camera = new FeatureInfo();
            camera.name = PackageManager.FEATURE_CAMERA;
            return new FeatureInfo[]{camera};
        }
    }

    private ActivityController<ReportProblemActivity> controller() {
        // The screen reports for mailbox "12345".
        Intent intent = new Intent(context, ReportProblemActivity.class).putExtra("mailboxid", "12345");
        return Robolectric.buildActivity(ReportProblemActivity.class, intent).setup();
    }

    private ReportProblemActivity open() {
        return controller().get();
    }

    /**
     * Taps the photo button and plays the camera app: a blue photo written where it is asked.
     */
    private static ShadowActivity.IntentForResult takePhoto(Activity activity) throws Exception {
        activity.findViewById(R.id.capture_image_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app names the output file in EXTRA_OUTPUT, and the photo is written to that Uri's
        // path, so it has to be a file path.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400x300 image filled with blue and saved as a JPEG at quality 90 stands for what the
        // camera app would save.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return capture;
    }

    /**
     * The media provider that a device has: Android asks it for the camera's output file.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // Answers any call with the file named by arg, as a Uri under EXTRA_STREAM.
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void problemIsSubmittedWithThePhotoTaken() throws Exception {
        // Registers the provider under MediaStore's authority, so calls to that authority reach
        // it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An implicit activity intent only matches filters that carry CATEGORY_DEFAULT, so without
        // it ACTION_IMAGE_CAPTURE would find no camera.
        pm.addIntentFilterForActivity(camera, filter);

        ActivityController<ReportProblemActivity> controller = controller();
        ShadowActivity.IntentForResult capture = takePhoto(controller.get());
        // Short of memory, Android recreates the screen while the camera app is in front.
        ReportProblemActivity activity = controller.recreate().get();
        // The result reaches the recreated activity with an empty data intent, so it has to find
        // the photo from what it kept across recreation.
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());

        final MaterialDialog preview = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The preview dialog has to show the photo before the user can confirm it, and confirming
        // puts it in the thumbnail.
        waitUntil(() -> ((ImageView) preview.getCustomView().findViewById(R.id.preview)).getDrawable() != null);
        preview.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.thumbnail_imageview)).getDrawable() != null);

        // A second photo, cancelled before its preview is shown, leaves the first one in place.
        shadowOf(activity).receiveResult(takePhoto(activity).intent, Activity.RESULT_OK, new Intent());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();

        ((EditText) activity.findViewById(R.id.editText)).setText("The door is stuck");
        activity.onSubmitButton();
        assertEquals("Your problem has been successfully sent", waitForDialog("Success"));
        assertEquals("The door is stuck", backend.problems.get(0).description);
        assertNotNull(backend.problems.get(0).photo);
        assertTrue(android.util.Base64.decode(backend.problems.get(0).photo, 0).length > 0);
    }

    @Test
    public void emptyDescriptionIsRefused() throws Exception {
        ReportProblemActivity activity = open();
        ((EditText) activity.findViewById(R.id.editText)).setText("   ");
        // Three spaces count as no description.
        activity.onSubmitButton();
        assertEquals("please provide a description of your problem", waitForDialog("Error"));
        assertEquals(0, backend.problems.size());
    }
}
