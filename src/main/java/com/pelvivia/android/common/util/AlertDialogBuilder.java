/*
 * Static helpers that build a one-button AlertDialog, show it at once, and return it so callers
 * can keep or dismiss it. Each helper fixes the title by kind (error, warning, info) except show,
 * which takes a caller title. The message comes either from a string resource id or from literal
 * text.
 */
package com.pelvivia.android.common.util;

import android.app.AlertDialog;
import android.content.Context;

import com.pelvivia.android.common.R;

public class AlertDialogBuilder {

    /**
     * Dialog kinds, each paired with a short code stored in mValue.
     */
    public enum Type {
        ERROR((short) 0),
        WARNING((short) 1),
        NO_INTERNET((short) 2);

        private short mValue;

        private Type(short value) {
            mValue = value;
        }
    }

    /**
     * Only helper with a caller-supplied title; the message and title are plain strings.
     */
    public static AlertDialog show(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
            .setTitle(title);
        // A null click listener means tapping OK just closes the dialog.
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        // The dialog is already visible when returned, so the context must be able to host a
        // window, such as an Activity.
        dialog.show();

        return dialog;
    }

    /**
     * messageId is a string resource id resolved by the builder; the overload below takes literal
     * text.
     */
    public static AlertDialog showErrorMessage(Context ctx, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(messageId)
            .setTitle(R.string.error);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public static AlertDialog showErrorMessage(Context ctx, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(message)
            .setTitle(R.string.error);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Same as the error variant but titled with the warning string resource.
     */
    public static AlertDialog showWarningMessage(Context ctx, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(messageId)
            .setTitle(R.string.warning);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public static AlertDialog showWarningMessage(Context ctx, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(message)
            .setTitle(R.string.warning);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Fixed message and the info title rather than error, so the missing connection is presented
     * as a notice.
     */
    public static AlertDialog showNoInternetMessage(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(R.string.no_internet_message)
            .setTitle(R.string.info);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
