package com.pelbevik.android.pro;

import com.pelbevik.android.common.BaseApplication;

/**
 * The app's start: sets the user up from the settings' defaults.
 */
public class ProApplication extends BaseApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        initUser(R.xml.settings);
    }
}
