/*
 * Opens AccessDeniedActivity with different access_denied_error codes in its intent and checks the
 * message, which buttons are shown, and where back leads. open builds the activity through setup
 * for one code, and text reads its main message view.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    private AccessDeniedActivity open(int error) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccessDeniedActivity.class)
                .putExtra("access_denied_error", error);
        return Robolectric.buildActivity(AccessDeniedActivity.class, intent).setup().get();
    }

    private static String text(AccessDeniedActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_1)).getText().toString();
    }

    @Test
    public void eachCodeHasItsMessageAndBackReturnsHome() {
        AccessDeniedActivity activity = open(1);
        assertEquals("You are unfortunately not registered to perform this action on this box.", text(activity));
        assertEquals("Contact the owner", ((TextView) activity.findViewById(R.id.button_action)).getText().toString());
        activity.findViewById(R.id.button_back).performClick();
        // Pressing back on code 1 must start HomeActivity, whose name the activity's next started
        // intent carries.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Codes 4, 5 and 6 each give their own message or button layout: code 5 hides the back
        // button and code 6 hides the action button.
        assertEquals("The number you have input does not correspond to a known or active box. Please try again.", text(open(4)));
        activity = open(5);
        assertEquals("We have unfortunately not recognized your device.", text(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.button_back).getVisibility());
        assertEquals(View.GONE, open(6).findViewById(R.id.button_action).getVisibility());
    }
}
