package com.pelbevik.android.pro;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Runs the app against the backend stand-in, as a courier whose account is set up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendStandIn backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start();
        context = RuntimeEnvironment.getApplication();
        UserManager userManager = UserManager.getDefaultUserManager(context);
        User user = userManager.getCurrentUser();
        user.login = "courier";
        user.password = "secret";
        user.phone_number = "+33612345678";
        user.sms_code = "1234";
        user.token = "token";
        userManager.save(user);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper, where the requests' results arrive, until the condition holds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the app starts an activity of that class, and returns its intent.
     */
    protected Intent waitForStarted(final Class<?> started) throws Exception {
        final ShadowApplication app = shadowOf((Application) context);
        waitUntil(() -> {
            Intent next = app.peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(started.getName());
        });
        return app.getNextStartedActivity();
    }

    /**
     * Waits until the app starts a service that is wanted, skipping the others, and returns its
     * intent.
     */
    protected Intent waitForStartedService(final Predicate<Intent> wanted) throws Exception {
        final ShadowApplication app = shadowOf((Application) context);
        waitAsClockRuns(() -> {
            Intent next = app.peekNextStartedService();
            if (next != null && !wanted.test(next)) {
                app.getNextStartedService();
            }
            return next != null && wanted.test(next);
        });
        return app.getNextStartedService();
    }

    /**
     * Runs LogSubmitService on that intent, as Android does, until it stops itself.
     */
    protected static void runLogSubmitService(Intent intent) throws Exception {
        ServiceController<LogSubmitService> service = Robolectric.buildService(LogSubmitService.class, intent).create();
        service.startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Like waitUntil, with the app's clock running, for work that is posted with a delay.
     */
    protected static void waitAsClockRuns(final Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /**
     * Waits for a shown material dialog of that title and returns its text.
     */
    protected static String waitForDialog(final String title) throws Exception {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString());
        });
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }
}
