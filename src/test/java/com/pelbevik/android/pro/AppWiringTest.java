/*
 * Checks how ProApplication and the screens are wired to the app lifecycle, analytics and the
 * build type. One test moves an activity through pause and stop, then start and resume, and reads
 * the application's background flag each time. The other reads the hits recorded by the
 * EasyTracker instance and the build type taken from the manifest metadata.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelbevik.android.common.conf.BuildType;
import com.pelbevik.android.common.hockeyapp.HockeyAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppWiringTest {

    @Test
    public void applicationKnowsWhenItGoesToTheBackground() {
        ProApplication app = (ProApplication) RuntimeEnvironment.getApplication();
        ActivityController<AccessDeniedActivity> screen = Robolectric.buildActivity(AccessDeniedActivity.class).setup();
        assertFalse(app.isBackground());

        screen.pause().stop();
        assertTrue(app.isBackground());

        screen.start().resume();
        assertFalse(app.isBackground());
    }

    @Test
    public void screensAndEventsReachAnalyticsAndTheBuildTypeComesFromTheManifest() {
        EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
        // The hits are cleared first so that only this screen's three are counted: the screen
        // view, the tracked event and a stop event, in that order.
        tracker.hits.clear();
        ActivityController<AccessDeniedActivity> screen = Robolectric.buildActivity(AccessDeniedActivity.class).setup();
        screen.get().trackEvent("box", "open", "12345");
        screen.pause().stop();

        // Index 0 names the screen by its class's simple name, index 1 holds the event's category,
        // action and label, and index 2 has the action "stop".
        assertEquals(3, tracker.hits.size());
        assertEquals("AccessDeniedActivity", tracker.hits.get(0).get("&cd"));
        Map<String, String> event = tracker.hits.get(1);
        assertEquals("event", event.get("&t"));
        assertEquals("box", event.get("&ec"));
        assertEquals("open", event.get("&ea"));
        assertEquals("12345", event.get("&el"));
        assertEquals("stop", tracker.hits.get(2).get("&ea"));

        // The manifest's build type is not an ad hoc one, so HockeyApp is not registered.
        assertNull(HockeyAppManager.getBuildType(screen.get()));
        // Putting "adhoc" under the BUILD_TYPE metadata key of the installed package makes the
        // next getBuildType call return ADHOC, so the value is read from the metadata on each
        // call.
        shadowOf(screen.get().getPackageManager()).getInternalMutablePackageInfo(screen.get().getPackageName())
                .applicationInfo.metaData.putString("com.pelbevik.android.BUILD_TYPE", "adhoc");
        assertEquals(BuildType.ADHOC, HockeyAppManager.getBuildType(screen.get()));
    }
}
