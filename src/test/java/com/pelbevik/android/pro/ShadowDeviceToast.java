package com.pelbevik.android.pro;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; on a device, an app of this target SDK gets one, whose
 * message is android.R.id.message.
 */
@Implements(Toast.class)
public class ShadowDeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        toast.setDuration(duration);
        toast.setText(text);
        return toast;
    }
}
