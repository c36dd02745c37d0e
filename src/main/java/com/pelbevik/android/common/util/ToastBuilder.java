/*
 * Shows a long toast placed at a vertical offset in dp and given a background color. The previous
 * toast, kept in a static field, is cancelled first, so at most one toast from here is shown at a
 * time.
 */
package com.pelbevik.android.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastBuilder {

    private static Toast mToast = null;

    public static Toast showMessage(Context context, CharSequence text, int offset, int vertical_gravity, int color) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(vertical_gravity, 0, dp_to_px(context, offset));
        toast.getView().setBackgroundColor(color);

        TextView msgTextView = (TextView) toast.getView().findViewById(android.R.id.message);
        if (msgTextView != null) {
            msgTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        }

        toast.show();
        mToast = toast;

        return mToast;
    }

    public static Toast showMessage(Context context, CharSequence text, int offset,
                                    int vertical_gravity) {

        // Both shorter overloads use the same default ARGB background, and the shortest also
        // places the toast at the top.
        return showMessage(context, text, offset, vertical_gravity, 0xDE000000);
    }

    public static Toast showMessage(Context context, CharSequence text, int offset) {
        return showMessage(context, text, offset, Gravity.TOP, 0xDE000000);
    }

    private static int dp_to_px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.75 gives
        // 17.5 + 0.5 = 18 px.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }
}
