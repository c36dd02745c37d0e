/*
 * Hosts a preference screen that registers the current user with a phone number and an SMS code.
 * The activity only installs SettingsFragment. While resumed, the fragment listens for preference
 * changes. A change to the phone number or SMS code clears the matching stored values on the
 * current User and calls request_register_user. That method sends the request on a new thread and
 * handles the reply on the main thread. mRequesting and mRequestSub are shared by the request
 * methods and onStop, so a new request is refused while one is flagged as running, and stopping
 * the fragment cancels it.
 */
package com.pelbevik.android.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.body.RegisterUserBody;
import com.pelbevik.android.common.rest.body.UserInfoBody;
import com.pelbevik.android.common.rest.response.StringResponse;
import com.pelbevik.android.common.rest.response.UserAccountResponse;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserDeviceInfo;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.android.common.util.FragmentActivityToolbox;
import com.pelbevik.android.common.util.UserDeviceInfoUtil;
import com.pelbevik.android.common.widget.EditTextPreference;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class SettingsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment settingsFragment = new SettingsFragment();
        // Replacing into android.R.id.content makes the fragment fill the activity's content area
        // without a layout file of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Starts as an empty subscription so that onStop can unsubscribe even if no request was
         * ever made.
         */
        private Subscription mRequestSub = Subscriptions.empty();
        /**
         * True from the start of a request until onNext, onError or onStop clears it. Changes made
         * while it is set are dropped, not queued.
         */
        private AtomicBoolean mRequesting = new AtomicBoolean(false);
        private FragmentActivityToolbox mToolbox = new FragmentActivityToolbox();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before findPreference, which can only find preferences that have already
            // been inflated from the XML.
            addPreferencesFromResource(R.xml.settings);

            Preference p_version = findPreference("p_version");
            String app_build = UserDeviceInfoUtil.getAppBuild(getActivity(), true);
            p_version.setSummary(app_build);

            configure();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered here and removed in onPause, so only edits made while the
            // screen is resumed start requests.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onStop() {
            // Cancels an in-flight request once the fragment is no longer visible, and ends its
            // wait, so that the next change can start a request.
            if (mRequestSub != null)
                mRequestSub.unsubscribe();
            mRequesting.set(false);
            mToolbox.closeWaitDialog(getActivity());
            super.onStop();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            UserManager userManager = UserManager.getDefaultUserManager(getActivity());
            User u = userManager.getCurrentUser();

            // A new phone number invalidates both the old SMS code and the token. The code field
            // is emptied by writing back the token that was just cleared.
            if (key.equals("p_account_phone_number")) {

                u.sms_code = "";
                u.token = "";
                userManager.save(u);

                EditTextPreference p_account_sms_code = (EditTextPreference) findPreference("p_account_sms_code");
                p_account_sms_code.setText(u.token);

                request_register_user();
            } else if (key.equals("p_account_sms_code")) {

                // A new SMS code only clears the token, so the next reply can store a fresh one.
                u.token = "";
                userManager.save(u);

                request_register_user();
            }
        }

        private void configure() {

        }

        /**
         * The builder fills the device fields, and mailbox and udid are then overridden.
         * Registration reads only the language from this object.
         */
        private UserDeviceInfo getUserDeviceInfo() {
            UserDeviceInfo info = new UserDeviceInfo.Builder(getActivity()).build();
            info.mailbox = "ALL";
            info.udid = "";
            return info;
        }

        private void request_register_user() {
            // Returns at once while another request is flagged as running.
            if (mRequesting.get()) return;

            Activity context = getActivity();
            UserManager userManager = UserManager.getDefaultUserManager(context);
            User u = userManager.getCurrentUser();

            // With no usable phone number, nothing is sent and no wait dialog appears.
            if (u.phone_number == null || u.phone_number.trim().length() == 0) return;

            RegisterUserBody body = new RegisterUserBody();
            body.PhoneNumber = Api.sanitize(u.phone_number);
            body.Language = getUserDeviceInfo().language;
            // An empty or null code is sent as null, which selects the "request SMS code" step. A
            // non-empty code selects the registration step, and the wait text below follows the
            // same choice.
            body.SMSCode = (u.sms_code != null && u.sms_code.length() > 0) ? u.sms_code : null;

            if (body.SMSCode == null) {
                mToolbox.showWaitDialog(context, "Requesting SMS code...");
            } else {
                mToolbox.showWaitDialog(context, "Registering...");
            }

            // Set before subscribing, so a preference change that arrives during the call is
            // ignored.
            mRequesting.set(true);

            Observable<StringResponse> request = Api.getDefaultApi(context).user().register(body);

            // The network call runs on a new thread, while the callbacks run on the main thread,
            // where the dialogs can be touched.
            mRequestSub = request
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Observer<StringResponse>() {

                        @Override
                        public void onCompleted() {
                            mRequestSub.unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The flag is cleared before the error is shown, so the user can retry
                            // by editing a preference again.
                            mRequesting.set(false);
                            mToolbox.closeWaitDialog(context);
                            mToolbox.onRequestError(context, e);
                        }

                        @Override
                        public void onNext(StringResponse response) {
                            mRequesting.set(false);
                            mToolbox.closeWaitDialog(context);

                            UserManager userManager = UserManager.getDefaultUserManager(context);
                            User u = userManager.getCurrentUser();

                            if (!response.isSuccess()) {

                                mToolbox.showErrorDialog(context, "An error occurred while registering user.");

                            } else {

                                // The result is read as a token if it is longer than 4 characters,
                                // and otherwise as a numeric status. For example, "0" means the
                                // SMS was sent, "12" shows the phone number error, and "abcdef" is
                                // stored as the token.
                                boolean is_token = (response.response.result.length() > 4);

                                if (!is_token) {
                                    int sent = -1;
                                    try {
                                        // A result that is not a number leaves sent at -1, which
                                        // shows the phone number error.
                                        sent = Integer.parseInt(response.response.result);
                                    } catch (NumberFormatException e) {}

                                    if (sent != 0) {
                                        mToolbox.showErrorDialog(context, "Please check your phone number.");
                                    } else {
                                        mToolbox.showDialog(context, "SMS code", "You are about to receive your code via SMS.");
                                    }

                                } else {

                                    mToolbox.showDialog(context, "Success", "You are now registered.");
                                    // This is the only branch that changes the user. The save
                                    // below persists it.
                                    u.token = response.response.result;

                                }

                            }

                            // Runs for every reply, including failures, and writes back the user
                            // that was re-read inside this callback.
                            userManager.save(u);
                        }

                    });
        }

        /**
         * Uses the same guard flag and subscription field as registration, so the two requests
         * never overlap.
         */
        private void request_user_info() {
            if (mRequesting.get()) return;

            Activity context = getActivity();

            mToolbox.showWaitDialog(context, "Authenticating...");
            mRequesting.set(true);

            UserInfoBody info = new UserInfoBody(getUserDeviceInfo());
            Observable<UserAccountResponse> user_info = Api.getDefaultApi(context).user().info(info);

            mRequestSub = user_info
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Observer<UserAccountResponse>() {

                        @Override
                        public void onCompleted() {
                            mRequestSub.unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                            mRequesting.set(false);
                            mToolbox.closeWaitDialog(context);
                            mToolbox.onRequestError(context, e);
                        }

                        @Override
                        public void onNext(UserAccountResponse response) {
                            mRequesting.set(false);
                            mToolbox.closeWaitDialog(context);

                            if (!response.isSuccess()) {
                                mToolbox.showErrorDialog(context, "Please check your account information.");
                            } else {
                                UserManager userManager = UserManager.getDefaultUserManager(context);
                                User u = userManager.getCurrentUser();
                                // Cleared only on a successful reply. A failure leaves the flag as
                                // it was.
                                u.has_recent_account_changes = false;
                                userManager.save(u);
                            }
                        }

                    });
        }

    }

}
