/*
 * Extends the platform ListPreference so the summary is the label of the selected entry. When
 * nothing is selected or the label is empty, it shows the literal "undefined". Binding dims the
 * summary to half opacity for that placeholder, and closing the dialog writes the recomputed
 * summary back.
 */
package com.pelbevik.android.common.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class ListPreference extends android.preference.ListPreference {

    private final String UNDEFINED_VALUE = "undefined";

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // This runs after the superclass has stored a positive choice, so getEntry already
        // reflects it.
        this.setSummary(getSummary());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);

        String value = getSummary().toString();
        TextView summary = (TextView) view.findViewById(android.R.id.summary);

        if (value.equals(UNDEFINED_VALUE)) {
            setAlpha(summary, 0.5f);
        } else {
            setAlpha(summary, 1.0f);
        }

    }

    @SuppressLint("NewApi")
    public void setAlpha(View view, float value) {
        // Below API 11 there is no View.setAlpha, so a zero-length AlphaAnimation with fillAfter
        // holds the alpha.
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
        CharSequence summary = getEntry();

        if (summary == null || (summary != null && summary.length() == 0)) {
            summary = UNDEFINED_VALUE;
        }

        return summary;
    }

    /**
     * Exposes the inherited protected showDialog with no saved dialog state, so callers can open
     * the list directly.
     */
    public void showDialog() {
        showDialog(null);
    }
}
