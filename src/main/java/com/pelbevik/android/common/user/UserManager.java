/*
 * Stores and loads the current User in the app's default SharedPreferences, one key per field,
 * through a single shared instance. getDefaultUserManager creates the instance on first use and
 * rebinds its Context on every call; that Context is held weakly, so every method depends on the
 * caller's Context still being alive. initialize loads default preference values, applies the
 * saved language to the locale, then checks credentials. save and getCurrentUser write and read
 * each field under the same keys.
 */
package com.pelbevik.android.common.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.pelbevik.android.common.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UserManager {

    /**
     * Keys shared by save and getCurrentUser; renaming one leaves values already stored under the
     * old name unread.
     */
    public static final String LOGIN_KEY                        = "p_account_login";
    public static final String PASSWORD_KEY                     = "p_account_password";
    public static final String MAILBOXID_KEY                    = "p_mailbox_mailboxid";
    public static final String LANGUAGE_KEY                     = "p_preferences_language";
    public static final String MAILBOXID_SET_KEY                = "shared_MAILBOXID_SET";
    public static final String APP_BUILD_KEY                    = "shared_APP_BUILD";
    public static final String DISABLE_PROMPT_TO_ACTIVATE_NFC_KEY = "p_preferences_disable_prompt_to_activate_nfc";
    public static final String DISABLE_PROMPT_TO_ACTIVATE_BLE_KEY = "p_preferences_disable_prompt_to_activate_ble";
    public static final String TOKEN_KEY                        = "p_token";
    public static final String PHONE_NUMBER_KEY		            = "p_account_phone_number";
    public static final String SMS_CODE_KEY		                = "p_account_sms_code";
    public static final String HAS_RECENT_ACCOUNT_CHANGES_KEY   = "shared_has_recent_account_changes";
    public static final String OPEN_BOX_IGNORE_UPDATE_TAGS      = "p_open_box_ignore_update_tags";

    /**
     * Created lazily by getDefaultUserManager and reused afterwards.
     */
    private static UserManager mInstance = null;
    /**
     * Set by getLastError; null when no problem was found.
     */
    private com.pelbevik.android.common.model.Error _lastError;

    /**
     * Held weakly so the manager does not keep an Activity or other Context alive; getContext
     * returns null once it is collected.
     */
    private WeakReference<Context> mContextRef;

    private UserManager() {
    }

    public static UserManager getDefaultUserManager(@NonNull Context context)
    {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        mInstance.setContext(context);
        return mInstance;
    }

    private Context getContext() {
        return mContextRef.get();
    }

    /**
     * Writes to the shared instance's reference, which is the same object that
     * getDefaultUserManager returns.
     */
    public void setContext(Context value) {
        mInstance.mContextRef = new WeakReference<>(value);
    }

    public void initialize(int resourceId) {
        // The true flag rereads the defaults from the XML resource on every call; values already
        // stored are kept, and only missing ones are set.
        PreferenceManager.setDefaultValues(getContext(), resourceId, true /* Set to false if desirable not to call this multiple times */);
        // The language is applied before the credential check, so the warning text is loaded in
        // the chosen language.
        initLanguage();
        getLastError();
    }

    private void initLanguage() {
        Context context = getContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String app_language = sharedPrefs.getString(LANGUAGE_KEY, null);
        // On first run the device language is stored upper-cased, e.g. "en" becomes "EN", matching
        // the form UserDeviceInfo uses.
        if (app_language == null) {
            app_language = Locale.getDefault().getLanguage().toString().toUpperCase();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(LANGUAGE_KEY, app_language);
            editor.apply();
        }

        // The stored value is lower-cased back for Locale, so "EN" gives locale "en", which then
        // becomes the process default and the resources configuration.
        Locale locale = new Locale(app_language.toLowerCase());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds the error on each call: it holds the account warning when the stored user lacks a
     * phone number or SMS code, and is null otherwise.
     */
    public com.pelbevik.android.common.model.Error getLastError() {
        _lastError = null;
        Context context = getContext();
        User user = getCurrentUser();
        String msg_error = null;
        if (user.hasCredentials() == false) {
            msg_error = context.getString(R.string.warn_provide_account_information);
        }
        if (msg_error != null) {
            _lastError = new com.pelbevik.android.common.model.Error();
            _lastError.message = msg_error;
        }
        return _lastError;
    }

    public boolean save(User user) {
        boolean result = false;

        // A null user rewrites the stored values with themselves, which still refreshes the stored
        // app build.
        if (user == null)
            user = getCurrentUser();

        Context context = getContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            editor.putString(LOGIN_KEY, user.login);
            editor.putString(PASSWORD_KEY, user.password);
            editor.putString(MAILBOXID_KEY, user.mailboxid);
            editor.putString(LANGUAGE_KEY, user.language);
            editor.putBoolean(DISABLE_PROMPT_TO_ACTIVATE_NFC_KEY, user.disable_prompt_to_activate_nfc);
            editor.putBoolean(DISABLE_PROMPT_TO_ACTIVATE_BLE_KEY, user.disable_prompt_to_activate_ble);
            // The set is stored as one comma-joined string, e.g. {"a","b"} becomes "a,b", so ids
            // must not contain commas.
            editor.putString(MAILBOXID_SET_KEY, StringUtils.join(user.mailboxid_set, ","));
            editor.putString(TOKEN_KEY, user.token);
            UserDeviceInfo udi = new UserDeviceInfo.Builder(context).build();
            // The build saved is the running app's, not user.appBuild.
            editor.putInt(APP_BUILD_KEY, udi.app_build);
            editor.putString(PHONE_NUMBER_KEY, user.phone_number);
            editor.putString(SMS_CODE_KEY, user.sms_code);
            editor.putBoolean(HAS_RECENT_ACCOUNT_CHANGES_KEY, user.has_recent_account_changes);
            editor.putBoolean(UserManager.OPEN_BOX_IGNORE_UPDATE_TAGS, user.open_box_ignore_update_tags);
            editor.commit(); // commit synchronously vs. apply that works asynchronously
            result = true;
        } catch (Exception e) {
        }

        // True only when every put and the commit ran without throwing; an exception before the
        // commit leaves nothing written.
        return result;
    }

    /**
     * Builds a fresh User from stored values; a read error, such as a key holding another type, is
     * printed and the user is returned with the fields read so far.
     */
    public User getCurrentUser() {
        Context context = getContext();
        User result = null;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            result = new User();
            result.login = sharedPrefs.getString(LOGIN_KEY, "");
            result.password = sharedPrefs.getString(PASSWORD_KEY, "");
            result.mailboxid = sharedPrefs.getString(MAILBOXID_KEY, "");
            result.language = sharedPrefs.getString(LANGUAGE_KEY, "");
            result.disable_prompt_to_activate_nfc = sharedPrefs.getBoolean(DISABLE_PROMPT_TO_ACTIVATE_NFC_KEY, false);
            result.disable_prompt_to_activate_ble = sharedPrefs.getBoolean(DISABLE_PROMPT_TO_ACTIVATE_BLE_KEY, false);
            result.token = sharedPrefs.getString(TOKEN_KEY, "");
            String mailboxid_set = sharedPrefs.getString(MAILBOXID_SET_KEY, "");
            // StringUtils.split drops empty pieces, so "a,,b" reads back as two ids.
            if (mailboxid_set.length() > 0)
                result.mailboxid_set = StringUtils.split(mailboxid_set, ",");
            else
                result.mailboxid_set = new String[] {};
            result.appBuild = sharedPrefs.getInt(APP_BUILD_KEY, -1);
            // The read defaults are empty strings, unlike the null defaults in User, and both make
            // hasCredentials false.
            result.phone_number = sharedPrefs.getString(PHONE_NUMBER_KEY, "");
            result.sms_code = sharedPrefs.getString(SMS_CODE_KEY, "");
            result.has_recent_account_changes = sharedPrefs.getBoolean(HAS_RECENT_ACCOUNT_CHANGES_KEY, false);
            result.open_box_ignore_update_tags = sharedPrefs.getBoolean(UserManager.OPEN_BOX_IGNORE_UPDATE_TAGS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
