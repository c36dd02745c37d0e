/*
 * Collects a free-text problem description and an optional camera photo, then submits both to a
 * mailbox through the REST API. The nested fragment owns the form views and forwards button and
 * menu presses to the activity through ReportProblemListener. A photo goes from the camera intent
 * into a fixed file path, through a preview dialog decoded off the main thread, and into a Base64
 * string and a thumbnail kept in activity fields. Submission is two chained calls: the problem is
 * created first, and its returned id is used to upload the stored encoded photo, with one wait
 * dialog spanning both.
 */
package com.pelbevik.android.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.enumeration.RequestCode;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.body.SubmitProblemBody;
import com.pelbevik.android.common.rest.body.UploadProblemPhotoBody;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.util.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ReportProblemActivity extends BaseActivity implements ReportProblemListener {

    private Menu menu;

    // Request Variables
    private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
    /**
     * Holds the subscription of whichever request step is in flight; it starts empty so onStop can
     * unsubscribe before any request has run.
     */
    private Subscription mRequestSub = Subscriptions.empty();
    /**
     * Read from the "mailboxid" extra or from saved state, and passed as the mailbox argument to
     * both API calls.
     */
    private String mMailboxID;

    // Class Variables
    private String mPhotoPath;
    /**
     * Base64 text of the compressed photo, set only after a preview is confirmed and encoding
     * finishes; it becomes the body of the photo upload.
     */
    private String mPhotoEncoded;
    /**
     * Square thumbnail a quarter of the screen width wide, shown in the form after encoding.
     */
    private Bitmap mPhotoThumb;
    /**
     * Zoom helper for the preview image; it is created once the decoded bitmap is shown and
     * cleaned up by either dialog button.
     */
    private PhotoViewAttacher mPhotoViewAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);

        Intent intent = getIntent();
        if(intent != null) {
            mMailboxID = intent.getStringExtra("mailboxid");
        }

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment(), "fragment")
                    .commit();
        }
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved with the photo path so a recreated activity still knows where to submit.
        savedInstanceState.putString("mailboxid", mMailboxID);
        // The camera app may be in front while this activity is destroyed and recreated.
        savedInstanceState.putString("photo_path", mPhotoPath);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both values go back into fields that the camera result and the submit calls read later.
        if (savedInstanceState != null) {
            mMailboxID = savedInstanceState.getString("mailboxid");
            mPhotoPath = savedInstanceState.getString("photo_path");
        }
    }

    // PHOTO ------------------------------
    private String getNewPhotoPath() throws IOException {

        // Every capture resolves to the same tmp.jpg under pelbevik_saved_images on external
        // storage, so each new photo replaces the previous one.
        String root = Environment.getExternalStorageDirectory().toString();
        File storageDir = new File(root + "/pelbevik_saved_images");
        // mkdirs returns false when the directory already exists; the result is not checked, so an
        // existing folder is fine.
        storageDir.mkdirs();
        String filename = "tmp.jpg";

        File file = new File(storageDir, filename);

        return file.getAbsolutePath();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public int[] getSubtitlePadding() {
        return new int[]{ 10, 10, 10, 10 };
    }

    @Override
    public void onPhotoButton() {

        // Checks the system feature list through isFeatureAvailable; the fragment separately
        // disables the photo button with hasSystemFeature.
        boolean hasCameraFeature = ReportProblemActivity.isFeatureAvailable(this, PackageManager.FEATURE_CAMERA);
        if(hasCameraFeature) {
            // Create intent to take a picture and return control to the calling application
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // The path is stored before launching the camera because onActivityResult and
                    // the preview read the photo back from this field.
                    mPhotoPath = this.getNewPhotoPath();
                    photoFile = new File(mPhotoPath);
                    // Removing any earlier file at the fixed path means a leftover from a previous
                    // capture is not read as the new photo.
                    if(photoFile.exists()) {
                        photoFile.delete();
                    }
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Timber.d("%s", ex.getLocalizedMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // EXTRA_OUTPUT asks the camera to write the full-size image to this file,
                    // which is what the preview and encoding later decode.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, RequestCode.REQUEST_IMAGE_CAPTURE.getValue());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result opens the preview; a cancelled capture leaves mPhotoPath
        // set but shows nothing.
        if (requestCode == RequestCode.REQUEST_IMAGE_CAPTURE.getValue() && resultCode == RESULT_OK) {
            Bundle extras = null;
            Bitmap imageBitmap = null;
            if(data != null) {
                extras = data.getExtras();
                if (extras != null) {
                    if(extras.get("data") != null) {
                        imageBitmap = (Bitmap) extras.get("data");
                    }
                }
            }
            // The preview reads from mPhotoPath, which survives recreation through the saved
            // instance state.
            this.showPhotoPreview(mPhotoPath);
      }
    }

    private void showPhotoPreview(final String path) {

        // The preview dialog decides the photo's fate: Confirm starts encoding, Cancel deletes the
        // file.
        MaterialDialog dialog = new MaterialDialog.Builder(this)

                        .title("Preview")
                        .customView(R.layout.dialog_preview, true)
                        .positiveText("Confirm")
                        .negativeText("Cancel")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The attacher exists only once the preview has been decoded.
                                if (mPhotoViewAttacher != null) {
                                    mPhotoViewAttacher.cleanup();
                                    mPhotoViewAttacher = null;
                                }
                                // Encoding starts only after the zoom helper is released, since
                                // the preview view is about to go away with the dialog.
                                onAcceptPhotoPreview();
                            }
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Cancel deletes the captured file and clears the path, so the
                                // form keeps no photo from this capture.
                                deletePhotoFile(mPhotoPath);
                                mPhotoPath = null;
                                if (mPhotoViewAttacher != null) {
                                    mPhotoViewAttacher.cleanup();
                                    mPhotoViewAttacher = null;
                                }
                            }
                        })
                        .build();

        dialog.show();

        final ImageView preview = (ImageView)dialog.getCustomView().findViewById(R.id.preview);
        final ProgressBar progress = (ProgressBar)dialog.getCustomView().findViewById(R.id.progress);

        // Below Lollipop the progress drawables are tinted by hand with the theme accent; SRC_ATOP
        // keeps the drawable's own shape and alpha.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int accentColor = getThemeAccentColor(this);
            Drawable indDraw = progress.getIndeterminateDrawable();
            if(indDraw != null) {
                indDraw.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                progress.setIndeterminateDrawable(indDraw);
            }
            Drawable regDraw = progress.getProgressDrawable();
            if(regDraw != null) {
                regDraw.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                progress.setProgressDrawable(regDraw);
            }
        }

        // The preview's width is zero until it has been laid out, so decoding waits for the first
        // global layout pass.
        ViewTreeObserver vto = preview.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call so the decode runs once; the
                // removal method was renamed in API 16, hence the version branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    preview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The measured width is the target width handed to decodeBitmapFile to pick a
                // sample size.
                final int width = preview.getWidth();
                final int height = preview.getHeight();

                Observable<Bitmap> bitmap = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber<? super Bitmap> subscriber) {

                        // Skips the file work if the subscriber has already gone away.
                        if(!subscriber.isUnsubscribed()) {

                            //Decode the bitmap scaled to the preview width
                            Bitmap bmp = decodeBitmapFile(mPhotoPath, width);

                            //Rotate bitmap according to the EXIF orientation
                            float rotate = 0;
                            // Any failure reading EXIF leaves rotate at 0, so the bitmap is shown
                            // as decoded.
                            try {
                                File imageFile = new File(mPhotoPath);
                                ExifInterface exif = new ExifInterface(
                                        imageFile.getAbsolutePath());
                                int orientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);

                                // Only the three rotation tags change the angle; normal and
                                // mirrored orientations keep 0.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        rotate = 270;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        rotate = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        rotate = 90;
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // createBitmap with this matrix returns a rotated copy; for 90 or 270
                            // degrees the width and height swap, and 0 degrees gives an unrotated
                            // copy.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotate);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                    matrix, true);

                            subscriber.onNext(bmp);
                            subscriber.onCompleted();
                        }

                    }
                });

                // Errors are ignored here, so a failed decode leaves the progress bar showing and
                // no image.
                Observer<Bitmap> observer = new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        progress.setVisibility(View.GONE);
                        preview.setImageBitmap(bitmap);

                        // The zoom helper is attached only after the bitmap is set, which is why
                        // the dialog buttons check it for null.
                        mPhotoViewAttacher = new PhotoViewAttacher(preview);
                    }
                };

                // Decoding, EXIF reading and rotation run on the io scheduler; the observer runs
                // on the main thread because it touches views.
                bitmap.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        });
    }

    private static int getThemeAccentColor(Context context) {
        return ThemeUtil.getThemeAccentColor(context);
    }

    private void onAcceptPhotoPreview() {

        // Encodes the same file the preview just showed.
        Observable<Photo> encoding = encodeAndThumbnailPhoto(mPhotoPath);

        // Subscription starts the work immediately; the result arrives on the main thread so
        // setPreview can touch the thumbnail view.
        encoding = encoding.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
        encoding.subscribe(new Observer<Photo>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Photo photo) {
                // The encoded string waits in this field until a submit reaches the photo upload
                // step.
                mPhotoEncoded = photo.encodedString;
                mPhotoThumb = photo.thumbnail;
                setPreview();
            }
        });
    }

    private void setPreview() {

        // The thumbnail view belongs to the fragment's layout; the activity's findViewById reaches
        // it through the shared view hierarchy.
        ImageView thumb = (ImageView)findViewById(R.id.thumbnail_imageview);
        thumb.setImageBitmap(mPhotoThumb);
    }

    /**
     * Carries both encoding results through a single onNext.
     */
    private class Photo {
        public String encodedString;
        public Bitmap thumbnail;
    }

    private Observable<Photo> encodeAndThumbnailPhoto(final String path) {

        // Screen width is read when the observable is built on the calling thread, not later on
        // the io thread.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int w;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            w = size.x;
        } else {
            w = display.getWidth();
        }
        // For example a 1080 px wide screen gives 1080 / 4 = 270, so a 270 × 270 thumbnail.
        final int squarew = w / 4;

        return Observable.create(new Observable.OnSubscribe<Photo>() {
            @Override

            public void call(Subscriber<? super Photo> subscriber) {
                // Every step runs inside one try so a failed decode or compress reaches the
                // subscriber as onError.
                try {
                    //
                    // Convert to bitmap
                    //
                    Bitmap bmp = decodeBitmapFile(path, PelbeVikConf.IMAGE_COMPRESSION.max_width);
                    //
                    // Encode and compress the bitmap
                    //
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Format and quality come from PelbeVikConf.IMAGE_COMPRESSION.
                    bmp.compress(PelbeVikConf.IMAGE_COMPRESSION.format, PelbeVikConf.IMAGE_COMPRESSION.ratio, baos);
                    // The compressed bytes are held in memory before being turned into text.
                    byte[] imgbytes = baos.toByteArray();
                    // Base64.DEFAULT wraps the output with line breaks, and that wrapped text is
                    // what gets uploaded.
                    String result = Base64.encodeToString(imgbytes, Base64.DEFAULT);
                    //
                    // Create the thumbnail
                    //
                    Photo photo = new Photo();
                    photo.encodedString = result;
                    // extractThumbnail centre-crops and scales to the square; it must run before
                    // bmp.recycle because it reads bmp.
                    photo.thumbnail = ThumbnailUtils.extractThumbnail(bmp, squarew, squarew);
                    //
                    // Cleanup
                    //
                    bmp.recycle();
                    // The file is removed once encoded, so the photo then lives only in
                    // mPhotoEncoded and mPhotoThumb while mPhotoPath still names the deleted file.
                    deletePhotoFile(path);
                    //
                    // Emit the encoded bitmap
                    //
                    subscriber.onNext(photo);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Exceptions reach the observer in onAcceptPhotoPreview, which ignores them,
                    // so the form simply shows no thumbnail.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());

    }

    /**
     * Decodes in two passes: a bounds-only read to learn the size, then a real decode shrunk by an
     * integer sample size toward the requested width.
     */
    private Bitmap decodeBitmapFile(String path, int width) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        if(width == 0) {
            // A width of 0 means full size, which makes the sample size 1.
            width = photoW;
        }
        // Keeps the aspect ratio: a 4000 × 3000 photo at width 1000 gives height 1000 × 3000 /
        // 4000 = 750.
        int height = (width * photoH) / photoW;
        // Integer division: for that example min(4000 / 1000, 3000 / 750) = 4, so the decode reads
        // every fourth pixel, about 1000 × 750.
        int scaleFactor = Math.min(photoW / width, photoH / height);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // The decoder rounds a sample size that is not a power of two down to one, so the result
        // can be wider than requested.
        bmOptions.inSampleSize = scaleFactor;

        return BitmapFactory.decodeFile(path, bmOptions);
    }

    /**
     * Used after encoding and on cancel; the delete result is not checked.
     */
    private void deletePhotoFile(final String path) {
        File photoFile = new File(path);
        if(photoFile.exists()) {
            photoFile.delete();
        }
    }

    @Override
    public void onSubmitButton() {

        // validate data
        EditText description = (EditText)findViewById(R.id.editText);

        // Whitespace-only text fails validation, but the untrimmed text is what gets sent.
        boolean validate = description.getText().toString().trim().length() > 0;

        if(validate) {
            // make request
            final String text = description.getText().toString();
            // Starts the two-step submit chain.
            request_reportProblem(text);
        }
        else {
            showErrorDialog("please provide a description of your problem");
        }
    }

    /**
     * Holds the form and forwards its buttons and menu actions to the activity, which does all
     * photo and network work.
     */
    public static class PlaceholderFragment extends BaseFragment implements View.OnClickListener {

        private ReportProblemListener mListener;

        /**
         * True while the soft keyboard is judged to be showing; it selects which menu gets
         * inflated.
         */
        private boolean hasFocus = false;

        public PlaceholderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Without setHasOptionsMenu the fragment's onCreateOptionsMenu would never be called.
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            // While the keyboard shows, the keyboard menu is used, whose item hides the keyboard.
            if (!hasFocus) {
                inflater.inflate(R.menu.report_problem, menu);
            } else {
                inflater.inflate(R.menu.report_problem_keyboard, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            boolean handled = true;

            int id = item.getItemId();
            // The done item submits through the listener, the keyboard item hides the soft input,
            // and anything else goes to the default handling.
            if (id == R.id.action_done) {
                mListener.onSubmitButton();
            } else {
                if (id == R.id.action_keyboard) {
                    EditText editText = (EditText)getView().findViewById(R.id.editText);
                    InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hiding needs the window token of a view in the focused window; the edit text
                    // supplies it.
                    keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
            }
            return handled;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_report_problem, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            EditText text = (EditText) getView().findViewById(R.id.editText);
            Button close_button = (Button) getView().findViewById(R.id.close_button);
            Button capture_image_button = (Button) getView().findViewById(R.id.capture_image_button);
            ImageView thumbnailView = (ImageView) getView().findViewById(R.id.thumbnail_imageview);
            TextView photoTextView = (TextView) getView().findViewById(R.id.photo_textview);

            close_button.setOnClickListener(this);
            capture_image_button.setOnClickListener(this);

            // Without a camera the photo button is disabled, so onPhotoButton is not reached from
            // here.
            boolean hasCameraFeature = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            capture_image_button.setEnabled(hasCameraFeature);

            // This listener runs on every layout pass of the container and is never removed, so it
            // keeps tracking the keyboard while the view exists.
            final View activityRootView = getActivity().findViewById(R.id.container);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int rootViewHeight = activityRootView.getRootView().getHeight();
                    int viewHeight = activityRootView.getHeight();

                    // Percentage of the window hidden, e.g. by the soft keyboard
                    double diff = rootViewHeight - viewHeight;
                    // For example a 1920 px root with a 1100 px container gives 820 × 100 / 1920 ≈
                    // 42.7 percent, above 35, so the keyboard counts as shown.
                    double p = diff * 100.0 / rootViewHeight;

                    if (p > 35) {
                        invalidateOptionsMenu(true);
                    } else {
                        invalidateOptionsMenu(false);
                    }
                }
            });
        }

        private void invalidateOptionsMenu(boolean focused) {
            // The menu is rebuilt only when the state flips, not on every layout pass.
            if (focused != hasFocus) {
                hasFocus = focused;
                // Causes onCreateOptionsMenu to run again, which inflates the menu matching the
                // new hasFocus.
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The host must implement ReportProblemListener; otherwise attaching fails at once
                // with a message naming the activity.
                mListener = (ReportProblemListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement ReportProblemListener");
            }
        }

        @Override
        public void onClick(View v) {

            int resId = v.getId();
            // Close ends the activity without submitting.
            if(resId == R.id.close_button) {
                getActivity().finish();
            }
            if(resId == R.id.capture_image_button) {
                mListener.onPhotoButton();
            }
        }
    }

    /**
     * Scans the device's available features for an exact name match; entries without a name are
     * skipped, and no match returns false.
     */
    public static final boolean isFeatureAvailable(Context context, String feature) {

        boolean found = false;
        PackageManager packageManager = context.getPackageManager();
        final FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
        for (FeatureInfo featureInfo : featuresList) {
            if (featureInfo.name != null) {
                if (featureInfo.name.equals(feature)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    @Override
    protected void onStop() {
        // Unsubscribing stops request callbacks once the activity is no longer visible; the null
        // check covers a second onStop after the field was cleared.
        if (mRequestSub != null) {
            mRequestSub.unsubscribe();
            mRequestSub = null;
        }
        super.onStop();
    }

    public void request_reportProblem(final String description) {

        // When offline, no request starts and only the network error dialog shows.
        boolean isOnline = isOnline();
        if (!isOnline) {
            showErrorBadNetworkConnectionDialog();
        } else {
            // Marks the whole two-step chain as running; it is cleared on either step's error or
            // on upload success.
            mIsRequesting.set(true);
            SubmitProblemBody body = new SubmitProblemBody();
            body.Description = description;
            // The category is always sent as "none".
            body.Category = "none";
            Observable<IntegerResponse> request = Api.getDefaultApi(this).mailbox().submitProblem(mMailboxID, body);
            // The network call runs on a new thread and its results come back on the main thread,
            // where dialogs are shown.
            Observable<IntegerResponse> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
            // This wait dialog stays open through the photo upload and is closed by that step or
            // by an error.
            showWaitDialog("Submitting...");
            mRequestSub = observable.subscribe(new Observer<IntegerResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    mIsRequesting.set(false);
                    closeWaitDialog();
                    onRequestError(e);
                }

                @Override
                public void onNext(IntegerResponse result) {
                    // The returned integer is the problem id needed to attach the photo; the
                    // upload runs whether or not a photo was confirmed and sends whatever
                    // mPhotoEncoded holds.
                    request_uploadProblemPhoto(result.response.result);
                }
            });
        }
    }

    private void request_uploadProblemPhoto(final Integer problemid) {

        boolean isOnline = isOnline();
        if (!isOnline) {
            // Going offline here means the problem was created but the photo was not sent; the
            // running flag and wait dialog are still cleared.
            mIsRequesting.set(false);
            closeWaitDialog();
            showErrorBadNetworkConnectionDialog();
        } else {

            UploadProblemPhotoBody body = new UploadProblemPhotoBody();
            body.value = mPhotoEncoded;

            Observable<IntegerResponse> request = Api.getDefaultApi(this).mailbox().uploadProblemPhoto(mMailboxID, problemid, body);
            Observable<IntegerResponse> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());

            // Replacing mRequestSub lets onStop cancel this second step too.
            mRequestSub = observable.subscribe(new Observer<IntegerResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    mIsRequesting.set(false);
                    closeWaitDialog();
                    onRequestError(e);
                }

                @Override
                public void onNext(IntegerResponse result) {
                    // Success is reported only after the photo upload step answers.
                    mIsRequesting.set(false);
                    closeWaitDialog();
                    showDialog("Success", "Your problem has been successfully sent");
                }
            });
        }
    }
}
