package com.pelbevik.android.common.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelbevik.android.common.R;
import com.pelbevik.android.common.app.ApplicationManager;
import com.pelbevik.android.common.fragment.RequestDialogFragment;
import com.pelbevik.android.common.rest.error.ResponseException;
import com.pelvivia.android.common.util.Connectivity;

import org.apache.http.HttpStatus;

import java.net.UnknownHostException;

import retrofit.RetrofitError;

/**
 * A collection of helper methods devoted to FragmentActivity
 */
public class FragmentActivityToolbox {

    /**
     * The one error dialog now on screen, if any. showErrorDialog reuses it while it is non-null,
     * and its OK button sets it back to null.
     */
    public MaterialDialog errorDialog = null;

    /**
     * Check if it is in debug mode
     *
     * @param activity
     * @return true if it is in debug mode, false otherwise
     */
    public boolean isDebug(final Context activity) {
        return (ApplicationManager.getDefaultApplicationManager(activity).isDebuggable());
    }

    /**
     * Check if there is an available connection
     *
     * @param activity
     * @return true in case of an available connection
     */
    public boolean isOnline(final Context activity) {
        return (Connectivity.isConnected(activity));
    }

    /**
     * Set the ActionBar title
     *
     * @param activity
     * @param titleResId
     */
    public void setActionBarTitle(final Context activity, final int titleResId) {
        // Only an AppCompatActivity has a support action bar; any other context, or a theme
        // without an action bar, is ignored without error.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            String title = activity.getResources().getString(titleResId);
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Set the ActionBar title
     *
     * @param activity
     * @param title
     */
    public void setActionBarTitle(final Context activity, final String title) {
        // Same rule as above: non-AppCompat contexts and themes without an action bar are ignored.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Display a notification
     *
     * @param activity
     * @param title
     * @param text
     * @param targetActivity
     */
    public void showNotification(final Context activity, final String title, final String text,
                                 Class targetActivity) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(text);

        Intent resultIntent = new Intent(activity, targetActivity);
        // The back stack is built from the parent activities declared for the target, so Back
        // after tapping the notification walks up that chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
        stackBuilder.addParentStack(targetActivity);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent with that
        // code and replaces its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Allows to update the notification later on.
        int mId = 0;
        // With the fixed id 0, each call replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Check if the hardware has the NFC feature
     *
     * @param activity
     * @return true if it has the feature, false otherwise
     */
    public boolean hasNfcFeature(final Context activity) {
        return (activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_NFC)
        );
    }

    /**
     * Check if the hardware has the NFC feature enabled
     *
     * @param activity
     * @return true if the NFC is enabled, false otherwise
     */
    public boolean isNfcEnabled(final Context activity) {
        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // The default adapter is null on devices without NFC, which counts as disabled.
        return ((adapter != null) && (adapter.isEnabled()));
    }

    /**
     * Check if the hardware has the BLE feature
     *
     * @param activity
     * @return true if it has the feature, false otherwise
     */
    public boolean hasBleFeature(final Context activity) {
        boolean result = false;
        // FEATURE_BLUETOOTH_LE exists only from API 18 (JELLY_BEAN_MR2); older devices always
        // report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return result;
    }

    /**
     * Check if the hardware has the BLE feature and it is enabled
     *
     * @param activity
     * @return true if it has the feature, false otherwise
     */
    public boolean isBleEnabled(final Context activity) {
        boolean result = false;
        // BluetoothManager is also API 18 and up. A null adapter means no Bluetooth hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager manager =
                    (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            if ((adapter != null) && (adapter.isEnabled())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Display an information dialog
     *
     * @param activity
     * @param title
     * @param content
     * @return the created dialog
     */
    public MaterialDialog showDialog(final Context activity, final String title,
                                            String content, final Drawable icon) {
        // autoDismiss(false) keeps the button from closing the dialog on its own, and
        // cancelable(false) blocks Back and outside taps, so the OK callback is the only way to
        // close it.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(title)
                .icon(icon)
                .content(content)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(activity.getString(R.string.ok))
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }
                        }
                ).build();
        dialog.show();
        return (dialog);
    }

    /**
     * Display an information dialog
     *
     * @param activity
     * @param title
     * @param content
     * @return the created dialog
     */
    public MaterialDialog showDialog(final Context activity, final String title,
                                            CharSequence content) {
        // Same as the icon variant, without an icon. The CharSequence content allows styled text.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(activity.getString(R.string.ok))
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }
                        }
                ).build();
        dialog.show();
        return (dialog);
    }

    /**
     * Show a wait dialog
     *
     * @param activity
     * @param title
     */
    public void showWaitDialog(final Activity activity, final String title) {
        // Contexts that are not a FragmentActivity get no dialog. The "WAIT_DIALOG" tag is how
        // closeWaitDialog finds it again, so both must use the same tag.
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            RequestDialogFragment dialog =
                    RequestDialogFragment.newInstance(title, activity.getString(R.string.please_wait));
            // Showing a fragment dialog on an activity that is finishing is skipped.
            if (!activity.isFinishing()) {
                dialog.show(fm, "WAIT_DIALOG");
            }
        }
    }

    /**
     * Close a wait dialog
     *
     * @param activity
     */
    public void closeWaitDialog(final Activity activity) {
        // Nothing is dismissed once the activity is finishing. If no dialog carries the tag, the
        // call does nothing. A request may end after the activity saved its state, so the
        // dismissal allows state loss.
        if (!activity.isFinishing()) {
            if (activity instanceof FragmentActivity) {
                RequestDialogFragment dialog =
                        (RequestDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                                .findFragmentByTag("WAIT_DIALOG");
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Show an error dialog while requesting
     *
     * @param activity
     */
    public void showErrorWhileRequestingDialog(final Context activity) {
        String msg = activity.getString(R.string.error_while_requesting);
        showErrorDialog(activity, msg);
    }

    /**
     * Show an error dialog due to a bad network connection
     *
     * @param activity
     */
    public void showErrorBadNetworkConnectionDialog(final Context activity) {
        String msg = activity.getString(R.string.error_bad_network_connection);
        showErrorDialog(activity, msg);
    }

    /**
     * Show an error dialog
     *
     * @param activity
     * @param message
     */
    public void showErrorDialog(final Context activity, CharSequence message) {
        // Only one error dialog exists at a time. A second error while it is open replaces its
        // message instead of stacking another dialog.
        if (errorDialog == null) {
            errorDialog = new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.error))
                    .content(message)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(activity.getString(R.string.ok))
                    .callback(
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    errorDialog = null;
                                }
                            }
                    ).build();
            errorDialog.show();
        }
        // This also runs right after creation, setting the same message again.
        errorDialog.setContent(message);
    }

    /**
     * Show a dialog alert with an appropriate message
     *
     * @param activity
     * @param e
     */
    public void onRequestError(final Context activity, final Throwable e) {
        // With no kind, only the exception's type decides the message.
        onRequestError(activity, null, e);
    }

    /**
     * Show a dialog alert with an appropriate message
     *
     * @param activity
     * @param ke
     * @param e
     */
    public void onRequestError(final Context activity, RetrofitError.Kind ke, final Throwable e) {
        String message;
        int statusCode;

        // The generic text is the fallback whenever no branch below picks a more specific one.
        message = activity.getString(R.string.error_while_requesting);

        if (e instanceof ResponseException) {
            ResponseException re = (ResponseException) e;
            // Only FUNCTIONAL errors show the server's own message; every other kind keeps the
            // generic text.
            if ((re.getKind() == ResponseException.Kind.FUNCTIONAL)) {
                message = re.getMessage();
            }
        } else
            if (e instanceof RetrofitError) {
                RetrofitError re = (RetrofitError) e;
                // A response means the server answered. Only 401, 403, 405 and 503 get their own
                // fixed English text; any other status keeps the generic message.
                if (re.getResponse() != null) {
                    statusCode = re.getResponse().getStatus();
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        message = "Authentication failed. Please verify your account information.";
                    } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        message = "Cannot have access to the resource. Please verify your account information.";
                    } else if (statusCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                        message = "You are not allowed to do this operation.";
                    } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                        message = "Service temporarily unavailable";
                    }

                } else {
                    // Without a response, only the NETWORK kind is reported as a connection
                    // problem.
                    RetrofitError.Kind kind = re.getKind();
                    if (kind == RetrofitError.Kind.NETWORK) {
                        message = activity.getString(R.string.error_bad_network_connection);
                    }
                }
            } else
            if (e instanceof UnknownHostException) {
                message = activity.getString(R.string.error_bad_network_connection);
            } else if (ke != null) {
                if (ke == RetrofitError.Kind.NETWORK) {
                    message = activity.getString(R.string.error_bad_network_connection);
                }
            }
        this.showErrorDialog(activity, message);
    }

    /**
     * Track an event
     *
     * @param activity
     * @param category
     * @param action
     */
    public void trackEvent(final Context activity, String category, String action) {
        this.trackEvent(activity, category, action, null, null);
    }

    /**
     * Track an event
     *
     * @param activity
     * @param category
     * @param action
     * @param label
     */
    public void trackEvent(final Context activity, String category, String action, String label) {
        this.trackEvent(activity, category, action, label, null);
    }

    /**
     * Track an event
     *
     * @param activity
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void trackEvent(final Context activity, String category, String action, String label,
                           Long value) {
        // Label and value may be null; the shorter overloads pass null for them.
        EasyTracker easyTracker = EasyTracker.getInstance(activity);
        easyTracker.send(MapBuilder.createEvent(
                category,
                action,
                label, // [optional label]
                value) // [optional value for numerics only]
                        .build()
        );
    }
}
