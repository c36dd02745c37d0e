/*
 * Describes the running device and app as plain public fields, filled by Builder from an Android
 * Context and UserDeviceInfoUtil. Builder.build reads the current resource locale for both the
 * language code and the time zone name, and leaves mailbox and udid null for the caller to set.
 */
package com.pelbevik.android.common.user;

import android.content.Context;

import com.pelbevik.android.common.util.UserDeviceInfoUtil;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UserDeviceInfo {

    public String mailbox;
    public String macaddress;
    public String os;
    public String device_model_name;
    public String app_type;
    public int app_build;
    public String udid;
    public String language;
    public String type;
    public String timezone;

    public static class Builder {

        private Context mContext = null;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * app_build must parse as an integer, or build throws NumberFormatException. The language
         * is upper-cased, so a locale language "fr" gives "FR".
         */
        public UserDeviceInfo build() {
            UserDeviceInfo result = new UserDeviceInfo();
            Locale l = mContext.getResources().getConfiguration().locale;
            result.mailbox = null;
            result.macaddress = UserDeviceInfoUtil.getMacAddress(mContext);
            result.os = UserDeviceInfoUtil.getOS(false);
            result.device_model_name = UserDeviceInfoUtil.getDeviceModelName();
            result.app_type = UserDeviceInfoUtil.getAppType(mContext);
            result.app_build = Integer.parseInt(UserDeviceInfoUtil.getAppBuild(mContext, false));
            result.udid = null;
            result.language = l.getLanguage().toUpperCase();
            result.type = "android";

            TimeZone tz = TimeZone.getDefault();
            // The short name in effect now, e.g. "CEST (Europe/Paris)" in summer and "CET
            // (Europe/Paris)" in winter.
            result.timezone = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, l) + " (" + tz.getID() + ")";
            return result;
        }
    }
}
