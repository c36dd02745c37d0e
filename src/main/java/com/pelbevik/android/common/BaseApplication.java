/*
 * Tracks whether the app as a whole is in the foreground and offers one-time setup helpers for
 * subclasses. On creation it stores a static application context, turns on Timber debug logging
 * when needed, and registers an activity lifecycle listener. That listener keeps a map of
 * per-activity states and calls back into an anonymous listener, which flips the atomic background
 * flag that isBackground reads. initParse, initUser and testConnection are protected hooks that a
 * subclass must call itself; onCreate never calls them.
 */
package com.pelbevik.android.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.pelbevik.android.common.app.ApplicationManager;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.user.UserManager;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class BaseApplication extends MultiDexApplication {
  /**
   * Boolean used to detect if the Application entered in background or not
   */
  private AtomicBoolean mIsBackground = new AtomicBoolean(false);

  // Listener on the activity lifecycles
  private LifecycleListener mLifecycleListener;

  /**
   * Static reference this application context.
   */
  private static Context mApplicationContext = null;

  @Override
  public void onCreate() {
    super.onCreate();

    // Set first so that getContext already works for the code below and for anything it triggers.
    mApplicationContext = this;
    boolean DEBUG = isDebuggable();
    // Debug logging is planted when the build is debuggable, or when the configuration flag forces
    // it in a release build.
    if (DEBUG || PelbeVikConf.FORCE_TRACE_DEBUG) {
      Timber.plant(new Timber.DebugTree());
    }

    // The flag follows the activities: set when the last one stops, cleared when one resumes.
    mLifecycleListener = new LifecycleListener();
    mLifecycleListener.setListener(new OnLifecycleListener() {
      @Override
      public void onForeground() {
        mIsBackground.set(false);
      }

      @Override
      public void onBackground() {
        mIsBackground.set(true);
      }
    });
    registerActivityLifecycleCallbacks(mLifecycleListener);
  }

  protected void testConnection() {
  }

  /**
   * Init the Parse library.
   *
   * @param parseAppId  Parse application Id
   * @param parseAppKey Parse application client key.
   */
  protected void initParse(String parseAppId, String parseAppKey) {
    // If either credential is missing, Parse is not initialized at all and the user setup below is
    // skipped.
    if (parseAppId == null || parseAppKey == null) {
      return;
    }
    Parse.initialize(this, parseAppId, parseAppKey);

    // Runs only when no user is cached, for example on the first launch. It creates an automatic
    // anonymous user and a default ACL for new objects, with the second argument giving that
    // current user access.
    if (ParseUser.getCurrentUser() == null) {
      ParseUser.enableAutomaticUser();
      ParseACL defaultACL = new ParseACL();
      ParseACL.setDefaultACL(defaultACL, true);
    }
  }

  public static Context getContext() {
    return mApplicationContext;
  }

  public boolean isBackground() {
    return mIsBackground.get();
  }

  protected void initUser(int resId) {
    UserManager.getDefaultUserManager(this).initialize(resId);
  }

  /**
   * Check if the application is in debuggable mode.
   */
  public boolean isDebuggable() {
    boolean result = ApplicationManager.getDefaultApplicationManager(this).isDebuggable();

    return result;
  }

  /**
   * Accepts either a full name or a short one, for example "CAMERA" becomes
   * "android.permission.CAMERA". A null argument throws NullPointerException at startsWith.
   */
  public boolean hasPermission(String permission) {
    String finalPermission = permission;
    if (!permission.startsWith("android.permission.")) {
      finalPermission = "android.permission." + permission;
    }

    int res = checkCallingOrSelfPermission(finalPermission);

    return (res == PackageManager.PERMISSION_GRANTED);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private class LifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Keys have the form "SimpleName$STATE", so two live instances of the same activity class
     * share the same keys.
     */
    private Map<String, Boolean> mLastLifecycles = new HashMap<>();
    private OnLifecycleListener mListener;

    public void setListener(OnLifecycleListener value) {
      mListener = value;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
      addActivityLifecycle(activity, Lifecycle.RESUMED);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      addActivityLifecycle(activity, Lifecycle.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
      addActivityLifecycle(activity, Lifecycle.STOPPED);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Trace: A resumed gives {A$RESUMED}, size 1, so the app is in the foreground. A paused adds
     * A$PAUSED. B resumed gives three keys, so there is no callback. A stopped removes both of A's
     * keys, leaving {B$RESUMED}. When B pauses and then stops, the map empties and onBackground
     * fires. PAUSED leaves RESUMED in place, so a paused activity still counts as visible until it
     * stops.
     */
    private void addActivityLifecycle(Activity activity, Lifecycle lifecycle) {
      String key = lifecycleKey(activity, lifecycle);

      if (lifecycle == Lifecycle.PAUSED) {
        mLastLifecycles.put(key, new Boolean(true));
      } else if (lifecycle == Lifecycle.RESUMED) {
        mLastLifecycles.put(key, new Boolean(true));
        if (mLastLifecycles.containsKey(lifecycleKey(activity, Lifecycle.PAUSED))) {
          mLastLifecycles.remove(lifecycleKey(activity, Lifecycle.PAUSED));
        }
        // The foreground callback fires only when this activity's RESUMED key is the sole entry
        // left after the PAUSED key is removed.
        if (mLastLifecycles.size() == 1 && mListener != null) {
          mListener.onForeground();
        }
      } else if (lifecycle == Lifecycle.STOPPED) {
        if (mLastLifecycles.containsKey(lifecycleKey(activity, Lifecycle.PAUSED))) {
          mLastLifecycles.remove(lifecycleKey(activity, Lifecycle.PAUSED));
        }
        if (mLastLifecycles.containsKey(lifecycleKey(activity, Lifecycle.RESUMED))) {
          mLastLifecycles.remove(lifecycleKey(activity, Lifecycle.RESUMED));
        }

        if (mLastLifecycles.isEmpty() && mListener != null) {
          mListener.onBackground();
        }
      }
    }

    private String lifecycleKey(Activity activity, Lifecycle lifecycle) {
      String activityName = activity.getClass().getSimpleName();
      String result = activityName + "$" + lifecycle.toString();

      return result;
    }
  }

  /**
   * Each constant's string equals its name, so toString produces the same suffix that lifecycleKey
   * puts into the map keys.
   */
  private enum Lifecycle {
    PAUSED("PAUSED"),
    RESUMED("RESUMED"),
    STOPPED("STOPPED");

    private String mStringValue;

    Lifecycle(String toString) {
      mStringValue = toString;
    }

    @Override
    public String toString() {
      return mStringValue;
    }
  }

  private interface OnLifecycleListener {
    void onForeground();

    void onBackground();
  }
}
