/*
 * Extends the platform EditTextPreference so the summary reflects the stored text. It shows a
 * fixed mask when the input type is a password, and the literal "undefined" when the text is empty
 * or null. Binding dims the summary to half opacity whenever that placeholder shows. Closing the
 * dialog pushes the recomputed summary, then reports the result to an optional dismiss listener.
 */
package com.pelbevik.android.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class EditTextPreference extends android.preference.EditTextPreference {
    private OnPreferenceDialogDismissListener mOnPreferenceDialogDismissListener;
    private final String UNDEFINED_VALUE = "undefined";
    
    public interface OnPreferenceDialogDismissListener {
        void onPreferenceDialogDismiss(Preference preference, boolean positiveResult);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOnPreferenceDialogDismissListener(OnPreferenceDialogDismissListener l) {
        mOnPreferenceDialogDismissListener = l;

    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass stores a positive result first, so the summary read next reflects the new
        // text.
        super.onDialogClosed(positiveResult);
        this.setSummary(getSummary());
        
        if (mOnPreferenceDialogDismissListener != null) {
            mOnPreferenceDialogDismissListener.onPreferenceDialogDismiss(this, positiveResult);
        }
    }
    
    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        // Reapplied on every bind so the dialog field stays on one line.
        this.getEditText().setSingleLine(true);

        String value = getSummary().toString();
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        // The summary is dimmed exactly when getSummary fell back to the placeholder.
        if (value.equals(UNDEFINED_VALUE)) {
            setAlpha(summary, 0.5f);
        } else {
            setAlpha(summary, 1.0f);
        }

    }
    
    @SuppressLint("NewApi")
    public void setAlpha(View view, float value) {
        // View.setAlpha exists only from API 11. Before that, a zero-length AlphaAnimation with
        // fillAfter holds the alpha after it ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alpha = new AlphaAnimation(value, value);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            view.startAnimation(alpha);
        } else {
            view.setAlpha(value);
        }
    }

    @Override
    public CharSequence getSummary() {
        boolean isPassword = this.isPassword();
        CharSequence summary = getText();
        // Null text is treated as empty, so it also yields the placeholder.
        if (summary == null) {
            summary = "";
        }
        
        if (isPassword) {
            // The mask has a fixed length, so the summary does not show how long the password is.
            if (summary.length() > 0)
                summary = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
            else
                summary = UNDEFINED_VALUE;
        } else {
            if (summary.length() == 0)
                summary = UNDEFINED_VALUE;
        }
        
        return summary;
    }

    protected boolean isPassword() {
        int type = this.getEditText().getInputType();

        Boolean isPassword = false;
        // The variation bits are compared, with the class for the number password, whose variation
        // value is the text URI one. Number and web password variations are checked only on API 11+.
        isPassword = isPassword | ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            isPassword = isPassword | ((type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                    == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            isPassword = isPassword | ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        }

        return isPassword;
    }
}
