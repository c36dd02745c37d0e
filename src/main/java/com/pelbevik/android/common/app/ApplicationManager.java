/*
 * Gives the app one shared object, tied to the application context, that loads and caches a
 * configuration object parsed from a raw XML resource. It also reports whether the app is
 * debuggable and what its version code is. Callers first get the instance through
 * getDefaultApplicationManager. getConfiguration parses only while nothing is cached, so once a
 * parse succeeds, later calls return that same object whatever arguments they pass.
 */
package com.pelbevik.android.common.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelbevik.android.common.xml.RawResourceXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ApplicationManager<T> {

    private static final String TAG = "ApplicationManager";

    /**
     * Created on the first getDefaultApplicationManager call and reused for every later call.
     */
    private static ApplicationManager mInstance = null;

    /**
     * Stays null after a failed parse, so the next getConfiguration call parses again.
     */
    private T mAppConfig = null;
    private Context mContext = null;

    private ApplicationManager(Context context) {
        mContext = context;
    }

    public static ApplicationManager getDefaultApplicationManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // The singleton keeps the application context, not the caller's context, because the
        // application context lives as long as the process does.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            throw new IllegalArgumentException("context not associated with any application (using a mock context?)");
        }
        // Only the first call's context is used; later calls get the same instance even if they
        // pass another context.
        if (mInstance == null) {
            mInstance = new ApplicationManager(applicationContext);
        }
        return mInstance;
    }

    public T getConfiguration(int rawResourceId, Class<T> configClass) {
        // A different rawResourceId or configClass has no effect once a configuration is cached.
        if (mAppConfig == null) {
            try {
                RawResourceXmlParser xmlParser = new RawResourceXmlParser();
                mAppConfig = xmlParser.parse(mContext, rawResourceId, configClass);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Unable to read configuration file : " + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, "Unable to read configuration file : " + e.getLocalizedMessage());
            } catch (InstantiationException e) {
                Log.e(TAG, "Unable to read configuration file : " + e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Unable to read configuration file : " + e.getLocalizedMessage());
            }
        }
        return mAppConfig;
    }

    public boolean isDebuggable() {
        // The AND isolates the FLAG_DEBUGGABLE bit, so any nonzero result means the flag is set.
        return (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public int getVersionCode() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
