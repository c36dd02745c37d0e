/*
 * Shows parcels as list rows with a label and a status icon, and for mailbox pickups opens an
 * authenticated photo preview. getView fills each row from its Parcel and can attach a click
 * listener that calls show_photo. show_photo builds a Picasso instance whose OkHttp client adds a
 * Basic Authorization header made from the current user's login and password, shows a dialog and
 * loads the photo into it. mPhotoViewAttacher is shared between the load callback, which creates
 * it on success, and the dialog buttons, which clean it up.
 */
package com.pelbevik.android.pro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.enumeration.ActionType;
import com.pelbevik.android.common.rest.model.Parcel;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.android.common.util.ThemeUtil;
import com.pelbevik.android.pro.R;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ParcelArrayAdapter extends ArrayAdapter<Parcel> {

    private String mPhotoError;
    private PhotoViewAttacher mPhotoViewAttacher;

    public ParcelArrayAdapter(Context context, List<Parcel> objects) {
        // ArrayAdapter inflates this layout and fills the given text view from the item's
        // toString. getView then overwrites that text.
        super(context, R.layout.fragment_listitem_packet, R.id.text_scanid, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The layout is inflated only when there is no recycled view. A recycled row keeps its old
        // colours, text and image, so every property set below has to be set on each call.
        if (convertView == null) {
            convertView = super.getView(position, convertView, parent);
        }
        Timber.d("convertView > " + convertView);

        TextView text_scanid = (TextView) convertView.findViewById(R.id.text_scanid);
        ImageView image_qrcode = (ImageView) convertView.findViewById(R.id.image_qrcode);

        String text = "";
        final Parcel p = getItem(position);

        if (p.getName() != null) {
            text = p.getName();
        }
        // For a central delivery point, the name is replaced by the zero-padded position. For
        // example, position 3 gives "03 -".
        if (p.getDestinationType() == Parcel.Destination.CENTRAL_DELIVERY_POINT) {
            text = String.format("%02d -", position);
        }

        // Appends the scan id, for example "03 - [A1]". The trim drops the leading space when the
        // name was empty, so "" becomes "[A1]".
        if (p.getScanId() != null) {
            text += " [" + p.getScanId() + "]";
            text = text.trim();
        }

        text_scanid.setText(text);
        text_scanid.setTextColor(Color.BLACK);
        // A recycled row keeps the photo listener of its former parcel unless it is cleared.
        image_qrcode.setOnClickListener(null);

        // Rows being processed get the highlight colours, white text and the checked icon, with no
        // click action.
        if (p._isProcessing) {
            convertView.setBackgroundColor(0xFF36B684);
            image_qrcode.setBackgroundColor(0xFF36B684);
            text_scanid.setTextColor(Color.WHITE);
            image_qrcode.setImageResource(R.drawable.icon_checked);
        } else {
            // Resets the background so that a recycled row loses any processing highlight.
            convertView.setBackgroundColor(0x00FFFFFF);
            image_qrcode.setBackgroundColor(0xFF999999);
            text_scanid.setTextColor(Color.BLACK);

            // A pickup shows the QR icon. If its destination is a mailbox, the photo icon and a
            // click listener replace it.
            if (p.getActionType() == ActionType.PICKUP) {
                image_qrcode.setImageResource(R.drawable.icon_qrcode_small);
                if (p.getDestinationType() == Parcel.Destination.MAILBOX) {
                    image_qrcode.setImageResource(R.drawable.ic_show_photo);
                    image_qrcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // p is captured per row, so the listener always opens the photo of the
                            // parcel that was drawn into this row.
                            show_photo(p.getPhoto());
                        }
                    });
                }
            }
        }

        return convertView;
    }

    private void show_photo(String url) {
        // A new client and a new Picasso are built on each call, so the header carries the
        // credentials stored at the moment of the click.
        OkHttpClient picassoClient = new OkHttpClient();

        User user = UserManager.getDefaultUserManager(getContext()).getCurrentUser();
        // A missing login or password becomes an empty string. Only the login is trimmed.
        String login = user.login != null ? user.login.trim() : "";
        String password = user.password != null ? user.password : "";
        final String authorization = Credentials.basic(login, password);

        // The interceptor adds the header to every request this client makes, including the image
        // download.
        picassoClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Authorization", authorization)
                        .build();
                return chain.proceed(newRequest);
            }
        });

        final Picasso picasso = new Picasso.Builder(getContext())
                .downloader(new OkHttpDownloader(picassoClient))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        // Keeps the failure message in a field and logs it. The Callback below
                        // still shows only a generic message.
                        mPhotoError = exception.getLocalizedMessage();
                        Timber.e("Photo : " + mPhotoError);
                    }
                })
                .build();

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title("Photo")
                .customView(R.layout.dialog_preview, true)
                .positiveText("OK")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The attacher is released when the dialog is dismissed. If the image
                        // never loaded, the field is null and nothing happens.
                        if (mPhotoViewAttacher != null) {
                            mPhotoViewAttacher.cleanup();
                            mPhotoViewAttacher = null;
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (mPhotoViewAttacher != null) {
                            mPhotoViewAttacher.cleanup();
                            mPhotoViewAttacher = null;
                        }
                    }

                })
                .build();
        dialog.show();

        final TextView help = (TextView) dialog.getCustomView().findViewById(R.id.help);
        final ImageView preview = (ImageView) dialog.getCustomView().findViewById(R.id.preview);
        final ProgressBar progress = (ProgressBar) dialog.getCustomView().findViewById(R.id.progress);

        // Before Lollipop, the progress drawables are tinted with the theme's accent colour. A
        // null drawable is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int accentColor = ThemeUtil.getThemeAccentColor(getContext());
            Drawable indDraw = progress.getIndeterminateDrawable();
            if (indDraw != null) {
                indDraw.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                progress.setIndeterminateDrawable(indDraw);
            }
            Drawable regDraw = progress.getProgressDrawable();
            if (regDraw != null) {
                regDraw.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                progress.setProgressDrawable(regDraw);
            }
        }

        help.setText("Loading image...");
        picasso.load(url).into(preview, new Callback() {

            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
                help.setText("Pinch to zoom");
                picasso.cancelRequest(preview);
                // The attacher is created only after the image is in place, which gives pinch zoom
                // on the loaded bitmap and lets the buttons clean it up.
                mPhotoViewAttacher = new PhotoViewAttacher(preview);
            }

            @Override
            public void onError() {
                // No attacher is created on failure, so closing the dialog has nothing to release.
                progress.setVisibility(View.GONE);
                help.setText("No image found");
                picasso.cancelRequest(preview);
            }

        });
    }

}
