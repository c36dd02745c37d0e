/*
 * Registers HockeyApp update checks and crash reporting for an activity, gated by a build type
 * read from manifest meta-data. One shared instance holds the API key and the crash listener.
 * getDefaultManager overwrites both on every call, so it must run before checkForUpdates or
 * checkForCrashes. Crash reporting answers true to every option the crash listener is asked and
 * forwards the sent notification to the UI thread.
 */
package com.pelbevik.android.common.hockeyapp;

import android.app.Activity;
import android.content.Context;

import com.pelbevik.android.common.app.ApplicationManager;
import com.pelbevik.android.common.conf.BuildType;
import com.pelbevik.android.common.util.ApplicationUtil;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppManager {

    public interface OnCrashSendListener {
        void onCrashesSent();
    }

    private static HockeyAppManager mDefaultManager;

    private OnCrashSendListener mListener;
    private String mApiKey;

    private HockeyAppManager() {
    }

    /**
     * A later call replaces the key and listener for every holder of the instance. This includes
     * crash callbacks registered earlier, since they read mListener only when they fire.
     */
    public static HockeyAppManager getDefaultManager(String apiKey, OnCrashSendListener listener) {
        if (mDefaultManager == null) {
            mDefaultManager = new HockeyAppManager();
        }
        mDefaultManager.mApiKey = apiKey;
        mDefaultManager.mListener = listener;
        return mDefaultManager;
    }

    public void checkForUpdates(Activity context) {
        BuildType build_type = getBuildType(context);
        // Updates are offered only on ADHOC builds that are not debuggable, while crash reporting
        // below skips the debug check.
        if (!isDebug(context) && build_type == BuildType.ADHOC) {
            UpdateManager.register(context, mApiKey);
        }
    }

    public void checkForCrashes(final Activity context) {
        BuildType build_type = getBuildType(context);

        if (build_type == BuildType.ADHOC) {
            CrashManager.register(context, mApiKey, new CrashManagerListener() {
                @Override
                public boolean ignoreDefaultHandler() {
                    return true;
                }

                @Override
                public boolean includeDeviceData() {
                    return true;
                }

                @Override
                public boolean includeDeviceIdentifier() {
                    return true;
                }

                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }

                @Override
                public void onCrashesSent() {
                    // The listener is posted to the activity's UI thread so it can work with
                    // views.
                    if (mListener != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onCrashesSent();
                            }
                        });
                    }
                }
            });
        }
    }

    private static boolean isDebug(Context context) {
        return ApplicationManager.getDefaultApplicationManager(context).isDebuggable();
    }

    /**
     * Reads the BUILD_TYPE meta-data string and maps it through BuildType.fromValue, which decides
     * what an unknown or absent value becomes.
     */
    public static BuildType getBuildType(Context context) {
        String value = ApplicationUtil.getMetadata(context, "com.pelbevik.android.BUILD_TYPE");
        return BuildType.fromValue(value);
    }
}
