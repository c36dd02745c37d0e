/*
 * A preference category whose summary is the message of the default UserManager's last error,
 * looked up again on each call. Its bound view shows a badge only while that message is non-empty,
 * so the bound layout must contain R.id.badge.
 */
package com.pelbevik.android.common.widget;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelbevik.android.common.R;
import com.pelbevik.android.common.user.UserManager;

public class PreferenceBadgeCategory extends PreferenceCategory {

    public PreferenceBadgeCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        this.getKey();
        TextView badge = (TextView) view.findViewById(R.id.badge);

        // The badge is hidden first, so a null or empty summary leaves it invisible while it still
        // takes up space.
        badge.setVisibility(View.INVISIBLE);

        if(this.getSummary() != null) {
            String summary = this.getSummary().toString();
            if(summary.length() > 0) {
                badge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        UserManager userManager = UserManager.getDefaultUserManager(getContext());
        com.pelbevik.android.common.model.Error lastError = userManager.getLastError();
        String summary = null;

        // With no last error, the summary is null.
        if(lastError != null) {
            summary = lastError.message;
        }

        return summary;
    }
}
