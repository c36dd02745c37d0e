/*
 * Shows a progress dialog that cannot be cancelled by the user directly and has a Cancel button,
 * and reports cancellation to a target fragment through onActivityResult. Callers build it with
 * newInstance, which stores the title and message in the arguments that onCreateDialog reads back.
 * They then call show with the fragment that should receive the result. Pressing Cancel or any
 * other dismissal hands RESULT_CANCELED with REQUEST_CODE to that target.
 */
package com.pelbevik.android.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A simple {@link android.support.v4.app.DialogFragment} subclass.
 * Use the {@link RequestDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RequestDialogFragment extends DialogFragment {

    /**
     * Only one dialog with this tag is kept, because show removes an earlier one first.
     */
    public static final String TAG = "WAIT_DIALOG";
    public static final int REQUEST_CODE = 12303;

    public RequestDialogFragment() { }

    public static RequestDialogFragment newInstance(String title, String message) {
        RequestDialogFragment dialog = new RequestDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Removes any fragment already shown under TAG and puts the transaction on the back stack. It
     * then shows this dialog in that same transaction, so the removal and the add are committed
     * together.
     */
    public void show(FragmentManager fm, Fragment targetFragment) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // Create and show the dialog
        setTargetFragment(targetFragment, REQUEST_CODE);
        show(ft, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog; only the Cancel button or a
        // dismiss from code does.
        setCancelable(false);

        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");

        // progress(true, 0) makes the bar indeterminate, and autoDismiss(false) keeps the dialog
        // open after a button press, so onPositive must dismiss it itself.
        return new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(message)
                .progress(true, 0)
                .autoDismiss(false)
                .positiveText("Cancel")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal reports a cancellation to the target.
                        cancel();
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        cancel();
                        dismiss();
                    }
                })
                .build();
    }

    /**
     * Does nothing when no target was set, as happens when the dialog is shown through the base
     * show methods. The data passed is the host activity's own intent.
     */
    private void cancel() {
        Fragment target = getTargetFragment();
        if (target != null) {
            int status = Activity.RESULT_CANCELED;
            Intent data = getActivity().getIntent();
            target.onActivityResult(getTargetRequestCode(), status, data);
        }
    }

}
