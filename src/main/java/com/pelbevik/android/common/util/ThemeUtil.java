/*
 * Finds the accent colour of the context's theme, and falls back to a fixed material blue when the
 * theme sets none or reading it throws.
 */
package com.pelbevik.android.common.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;

import com.pelbevik.android.common.R;

public class ThemeUtil {

    public static int getThemeAccentColor(Context context) {
        int colorAccent = context.getResources().getColor(R.color.md_material_blue_600);
        int colorAttr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            //Get colorAccent defined for AppCompat
            colorAttr = R.attr.colorAccent;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{colorAttr});
        try {
            // When the theme lacks the attribute, getColor returns the blue passed in.
            colorAccent = ta.getColor(0, colorAccent);
        } catch (Exception e) {
            // keep the default colour
        } finally {
            // Recycled in finally, so the array is released even after an exception.
            ta.recycle();
        }
        return colorAccent;
    }
}
