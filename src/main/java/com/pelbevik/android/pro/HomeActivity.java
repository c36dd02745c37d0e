/*
 * Runs a two-tab home screen, delivery and pickup, where a mailbox id comes from the keypad, a
 * barcode scan or an NFC tag. Each tab passes the id through HomeListener to request_receiveCode,
 * which asks the mailbox API for a receive code on a new thread and handles the answer on the main
 * thread. For an NFC delivery the activity then sends an open-box command through the NFC
 * executor, reads the box logs one index at a time, confirms the delivery with the server and,
 * after a pause, opens the finish screen; other delivery inputs go to ReceiveCodeActivity. For
 * pickup the pickup tab fetches the parcel list and opens ParcelListActivity. mState.isOpening
 * makes NFC delivery taps ignored while an opening runs.
 */
package com.pelbevik.android.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appnearme.micronfcstack.library.IMicroNFCStackEvents;
import com.appnearme.micronfcstack.library.MicroNFCStackAPI;
import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.BoxUtil;
import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.IBoxCommand;
import com.pelbevik.android.common.box.command.IBoxCommandFactory;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.box.command.factory.NfcBoxCommandFactory;
import com.pelbevik.android.common.box.executor.BoxCommandExecutor;
import com.pelbevik.android.common.box.executor.IBoxCommandExecutor;
import com.pelbevik.android.common.box.executor.NfcCommandExecutor;
import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.enumeration.ActionType;
import com.pelbevik.android.common.enumeration.InputType;
import com.pelbevik.android.common.enumeration.RequestCode;
import com.pelbevik.android.common.hockeyapp.HockeyAppManager;
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.Parcel;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.rest.response.PickupListResponse;
import com.pelbevik.android.common.user.User;
import com.pelbevik.android.common.user.UserManager;
import com.pelbevik.android.common.util.ByteUtil;
import com.pelbevik.android.common.util.ToastBuilder;
import com.pelvivia.android.common.util.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.UpdateManager;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Hosts the tab pager and takes three roles: HockeyApp crash listener, HomeListener for the tab
 * fragments, and listener for box command results from the executor. The request context fields
 * below are written by request_receiveCode and read by onCodeReceived, the box callbacks and
 * onDelayFinished.
 */
public class HomeActivity extends BaseActivity
        implements HockeyAppManager.OnCrashSendListener,
        HomeListener, BoxCommandExecutor.OnExecuteListener {

    /**
     * Set together in request_receiveCode before the network call, so onCodeReceived and the box
     * callbacks act on the id, input and action that started the request rather than on its
     * arguments.
     */
    protected InputType mInputType = InputType.UNKNOWN;
    protected ActionType mActionType = ActionType.UNDEFINED;
    protected String mMailboxId = null;
    protected ReceiveCode mReceiveCode = null;
    /**
     * Box log records built from GET_LOG replies. The list is set to null when the box reports it
     * opened, recreated on the first log reply, and handed to LogSubmitService in onDelayFinished.
     */
    private ArrayList<Log> mLogs = new ArrayList<>();
    /**
     * Index of the log entry being read. It is a boxed Short, so mLogIndex++ unboxes, adds and
     * reboxes, and the value is passed as-is to execute_getLog.
     */
    private Short mLogIndex = 0;

    /**
     * Created only in onCreate when the device has NFC and it is turned on. Every lifecycle
     * forward and onNewIntent check it for null, so with NFC off the stack is simply skipped.
     */
    private MicroNFCStackAPI mNfcStackAPI;
    /**
     * In onCreate the same object also serves as the NFC stack's event interface, so the stack and
     * the executor share one instance. onResume creates it when onCreate did not and otherwise
     * re-registers this activity as its listener.
     */
    private IBoxCommandExecutor mBoxCommandExecutor;

    /**
     * Starting empty lets onStop unsubscribe these before any request has been made.
     */
    private Subscription mAuthenticateSub = Subscriptions.empty();
    private Subscription mConfirmDeliverySub = Subscriptions.empty();
    private Subscription mReceiveCodeSub = Subscriptions.empty();
    /**
     * Starts unsubscribed so the first isUnsubscribed() check in onDisconnect or in the delivery
     * error path lets a delay begin; while one delay is pending no second one is scheduled.
     */
    private Subscription mDelaySub = Subscriptions.unsubscribed();

    /**
     * Cleared in onStop together with the request subscriptions.
     */
    private AtomicBoolean mAuthenticating = new AtomicBoolean(false);

    private HockeyAppManager mHockeyAppManager = null;

    /**
     * Holds isOpening, set in execute_openBox and cleared when the finish screen starts, when the
     * box returns an open error, after a delay once the box disconnects or confirmation fails, or
     * at once when confirmation finds no network. preProcessIntent ignores delivery NFC taps while
     * it is true.
     */
    private State mState = new State();

    private static class State {
        public boolean isOpening;
    }

    /**
     * Gives one 300 ms buzz; PickupTabFragment.setMailboxid calls it through HomeListener when an
     * id arrives.
     */
    @Override
    public void vibrate() {
        // Get instance of Vibrator from current Context
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {0, 300};

        // The '-1' here means to vibrate once
        v.vibrate(pattern, -1);
    }

    /**
     * HockeyAppManager gets this activity in onCreate and onResume; this callback only shows a
     * long toast.
     */
    @Override
    public void onCrashesSent() {
        Toast.makeText(this, "Crash data was sent", Toast.LENGTH_LONG).show();
    }

    /**
     * Adapter for pager.
     */
    private static class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Each tab fragment is cached after its first creation, so a direct getItem(1) call from
         * preProcessIntent or onCodeReceived returns the same PickupTabFragment instance instead
         * of building a new one.
         */
        private DeliveryTabFragment mDeliveryTabFragment;
        private PickupTabFragment mPickupTabFragment;

        public HomeFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Index 0 is delivery and 1 is pickup; any other index returns null, which the count of 2
         * keeps the pager from requesting.
         */
        @Override
        public Fragment getItem(int index) {

            BaseTabFragment frg = null;

            switch (index) {
                case 0: // Delivery Mode
                    if (mDeliveryTabFragment == null) {
                        mDeliveryTabFragment = new DeliveryTabFragment();
                    }
                    frg = mDeliveryTabFragment;
                    break;
                case 1: // Pickup Mode
                    if (mPickupTabFragment == null) {
                        mPickupTabFragment = new PickupTabFragment();
                    }
                    frg = mPickupTabFragment;
                    break;
            }

            return frg;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Action Bar Tab Listener.
     */
    public static class TabListener implements ActionBar.TabListener {

        private ViewPager mViewPager;

        public TabListener(ViewPager viewPager) {
            mViewPager = viewPager;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            mViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }
    }

    /**
     * Base tab fragment.
     */
    public static class BaseTabFragment extends BaseFragment {

        protected HomeListener mListener;
        protected ActionType mActionType = ActionType.UNDEFINED;
        protected InputType mInputType = InputType.UNKNOWN;
        protected String mMailboxId = "";

        /**
         * Casts the host to HomeListener and rethrows with a clearer message when the cast fails;
         * everything else in the tab calls back through mListener.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mListener = (HomeListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("HomeActivity must be implemented HomeListener");
            }
        }

        /**
         * mActionType was already set by the subclass's onCreateView, which runs before onStart.
         */
        @Override
        public void onStart() {
            super.onStart();
            mListener.onTabChanged(mActionType);
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        /**
         * Saves action, input type and mailbox id under the keys read back in onViewStateRestored.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("action_type", mActionType.getValue());
            outState.putInt("input_type", mInputType.getCode());
            outState.putString("mailboxid", mMailboxId);
        }

        /**
         * Runs after onCreateView, so a restored action type replaces the one onCreateView set;
         * with no saved state the defaults stay.
         */
        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (savedInstanceState != null) {
                mActionType = ActionType.from(savedInstanceState.getInt("action_type"));
                mInputType = InputType.fromCode(savedInstanceState.getInt("input_type"));
                mMailboxId = savedInstanceState.getString("mailboxid");
            }
        }

        /**
         * A successful scan with a valid id goes straight to request_receiveCode with this tab's
         * action; a cancelled or invalid scan falls through to the base handling, and
         * validateMailboxId has already shown a toast for the invalid case. PickupTabFragment
         * replaces this handler entirely.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // [qr] Barcode Scanner result
            if (requestCode == RequestCode.RETRIEVE_SCANNING_RESULTS.getValue()
                    && resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                if (mListener.validateMailboxId(result)) {
                    mListener.request_receiveCode(result, InputType.BARCODE, mActionType);
                    return;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Home tab fragment.
     */
    public static class PlaceholderFragment extends BaseFragment {

        private ActionBar mActionBar;
        private ViewPager mViewPager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_home, container, false);

            return rootView;
        }

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
        }

        /**
         * Setup happens here because it needs both the support action bar and the inflated view.
         * Tabs are added in pager order, so tab position 0 is delivery and 1 is pickup, which
         * preProcessIntent relies on when it reads the selected tab.
         */
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            mViewPager = (ViewPager) getView().findViewById(R.id.pager);

            FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();

            // On a swipe, selects the matching tab and retitles the bar; position 1 is pickup and
            // any other position is delivery.
            ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    mActionBar.setSelectedNavigationItem(position);
                    ((HomeActivity) getActivity()).setActionBarTitle(position == 1 ? "Pickup mode" : "Delivery mode");
                }
            };
            mViewPager.setOnPageChangeListener(pageChangeListener);
            HomeFragmentPagerAdapter adapter = new HomeFragmentPagerAdapter(fm);
            mViewPager.setAdapter(adapter);

            mActionBar.setDisplayShowTitleEnabled(true);
            TabListener tabListener = new TabListener(mViewPager);
            ActionBar.Tab tab = mActionBar
                    .newTab()
                    .setText(R.string.delivery_tab_title)
                    .setTabListener(tabListener);
            mActionBar.addTab(tab);

            tab = mActionBar
                    .newTab()
                    .setText(R.string.pickup_tab_title)
                    .setTabListener(tabListener);
            mActionBar.addTab(tab);
        }

        /**
         * The cast holds because onActivityCreated installed a HomeFragmentPagerAdapter; before
         * that mViewPager is still null.
         */
        public HomeFragmentPagerAdapter getAdapter() {
            return (HomeFragmentPagerAdapter) mViewPager.getAdapter();
        }
    }

    /**
     * Event: Activity create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Avoid override settings again.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        setContentView(R.layout.activity_home);

        // Only on first creation: after a restart the fragment manager restores fragment_home
        // itself, and adding it again would create a second copy.
        if (savedInstanceState == null) {

            Fragment currFrg = new PlaceholderFragment();

            Bundle args = new Bundle();
            currFrg.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, currFrg, "fragment_home")
                    .commit();
        }

        // Delivery is page 0, the default page, so the title starts in delivery mode.
        setActionBarTitle("Delivery mode");

        // With NFC absent or off, neither the stack nor the executor is made here; onResume then
        // creates an executor alone and mNfcStackAPI stays null.
        if (hasNfcFeature()) {
            if (!isNfcEnabled()) {
                showWirelessSettings("NFC is turned off",
                        "NFC is not activated in your phone, please activated it in your phone settings.",
                        Communication.NFC);
            } else {

                // The executor is built first because the stack takes it as its event interface,
                // and activityCreate follows so the stack sees the create step of the lifecycle.
                mBoxCommandExecutor = new NfcCommandExecutor(this);
                mNfcStackAPI = MicroNFCStackAPI.create(this, (IMicroNFCStackEvents) mBoxCommandExecutor, new String[]{PelbeVikConf.NFC.url}, PelbeVikConf.NFC.aid);
                mNfcStackAPI.activityCreate();
            }
        }

        mHockeyAppManager = HockeyAppManager.getDefaultManager(PelbeVikConf.HOCKEY_APP.apiKey, this);
    }

    /**
     * Settings opens the wireless panel for NFC or the Bluetooth panel for BLE; any other
     * communication value only dismisses the dialog, and Cancel adds no action of its own.
     */
    private void showWirelessSettings(String title, String content, final Communication communication) {

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText("Settings")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (communication == Communication.NFC) {
                            HomeActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        } else if (communication == Communication.BLE) {
                            HomeActivity.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Event: Activity start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Each lifecycle step is forwarded to the NFC stack in the activity's own order: create,
        // start, resume, pause, stop.
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityStart();
        }
    }

    /**
     * Event: Activity resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityResume();
        }

        // Ensures an executor exists even when onCreate skipped NFC setup, so execute_openBox and
        // execute_getLog have one to call.
        if (mBoxCommandExecutor == null) {
            mBoxCommandExecutor = new NfcCommandExecutor(this);
        } else {
            mBoxCommandExecutor.setListener(this);
        }

        // Normalises the stored user first, then shows the account dialog if credentials are
        // missing; this runs on every resume, so the dialog returns each time until credentials
        // are set.
        prepareUserAndPreferences();
        checkIfUserIsAuthenticated();

        if (mHockeyAppManager != null) {
            mHockeyAppManager.checkForUpdates(this);
            mHockeyAppManager.checkForCrashes(this);
        }

        // Asks LogSubmitService to submit with no logs attached; onDelayFinished sends the same
        // service the logs read from the box.
        Intent intent = new Intent(this, LogSubmitService.class);
        intent.putExtra("many", true);
        startService(intent);
    }

    @Override
    protected void onPause() {

        // Forwarded before super.onPause, the mirror of onResume, which forwards after super.
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityPause();
        }

        // Remove callbacks for HockeyApp
        UpdateManager.unregister();

        super.onPause();
    }

    @Override
    protected void onStop() {

        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityStop();
        }

        // If was in progress we should stop now.
        mAuthenticating.set(false);
        // Unsubscribing drops any pending result, so a delivery confirmation that answers after
        // the stop never calls startDeliveryFinishActivity. The receive-code request and any
        // running delay are left alone.
        mAuthenticateSub.unsubscribe();
        mConfirmDeliverySub.unsubscribe();
        super.onStop();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {

        preProcessIntent(intent);

        // The intent is passed on only when the NFC stack exists and did not handle it.
        if (mNfcStackAPI != null && !mNfcStackAPI.activityNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    /**
     * Handles only NDEF-discovered intents that carry a tag. The mailbox id is the data URI with
     * the configured NFC URL removed and every slash stripped; with a prefix P, the URI P/1234/
     * yields 1234. On the delivery tab the id starts a receive-code request unless an opening is
     * in progress; on the pickup tab it goes to the pickup fragment, which fills its field and
     * requests the code itself. Unlike keypad and scan input, the id is not passed through
     * validateMailboxId here.
     */
    private void preProcessIntent(Intent intent) {
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {

                String url = intent.getData().toString();
                String mailboxID = url.replace(PelbeVikConf.NFC.url, "").replace("/", "");

                // Find current tab
                ActionBar actionBar = getSupportActionBar();
                int tabIndex = actionBar.getSelectedTab().getPosition();

                PlaceholderFragment homeFragment = (PlaceholderFragment) getSupportFragmentManager()
                        .findFragmentByTag("fragment_home");

                if (tabIndex == 0) {
                    if (!mState.isOpening) {
                        request_receiveCode(mailboxID, InputType.NFC, ActionType.DELIVERY);
                    }
                }
                if (tabIndex == 1) {
                    // getItem(1) returns the adapter's cached pickup fragment, so no new fragment
                    // is created here.
                    PickupTabFragment pickupTabFragment = (PickupTabFragment) homeFragment.getAdapter().getItem(1);
                    pickupTabFragment.setMailboxid(mailboxID, InputType.NFC);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Shows a warning settings icon when the current user has no token, so the token cleared by
     * prepareUser is visible in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UserManager userManager = UserManager.getDefaultUserManager(this);
        User currentUser = userManager.getCurrentUser();
        boolean isAuthenticated = currentUser.hasToken();

        MenuItem menuItem = menu.findItem(R.id.action_settings);

        if (isAuthenticated) {
            menuItem.setIcon(R.drawable.ic_settings);
        } else {
            menuItem.setIcon(R.drawable.ic_settings_warning);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Used for deliveries not made by NFC: the server's receive code travels to
     * ReceiveCodeActivity with the id and input type. The action is fixed to DELIVERY because only
     * the delivery branch of onCodeReceived calls this.
     */
    private void startReceiveCodeActivity(ReceiveCode receiveCode, InputType inputType, String mailboxId) {
        Intent i = new Intent(this, ReceiveCodeActivity.class);
        i.putExtra("mailboxid", mailboxId);
        i.putExtra("action_type", ActionType.DELIVERY.getValue());
        i.putExtra("input_type", inputType.getCode());
        i.putExtra("code_received", receiveCode.response.result.code);
        startActivity(i);
    }

    /**
     * Waits 3000 ms before finishing, so log replies that arrive within that time are part of what
     * onDelayFinished submits.
     */
    private void startDeliveryFinishActivity() {
        delay(3000).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {

                onDelayFinished();
            }
        });
    }

    /**
     * Submits any collected logs once, setting the list to null so a second call sends nothing.
     * DeliveryFinishActivity then starts as the root of a new task; CLEAR_TASK with NEW_TASK
     * clears the current task, this activity included. isOpening is cleared last.
     */
    private void onDelayFinished() {
        closeWaitDialog();

        if (mLogs != null && mLogs.size() > 0) {
            Intent intent = new Intent(this, LogSubmitService.class);
            intent.putParcelableArrayListExtra("logs", mLogs);
            intent.putExtra("many", true);
            startService(intent);

            mLogs = null;
        }

        Intent i = new Intent(this, DeliveryFinishActivity.class);
        i.putExtra("mailboxid", mMailboxId);
        i.putExtra("input_type", mInputType.getCode());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        mState.isOpening = false;
    }

    /**
     * Shows a dialog when the current user has no credentials.
     */
    private void checkIfUserIsAuthenticated() {
        UserManager userManager = UserManager.getDefaultUserManager(this);
        User u = userManager.getCurrentUser();

        if (!u.hasCredentials()) {
            showDialog("Account", "Please verify your account information.");
        }
    }

    private void prepareUserAndPreferences() {
        prepareUser();
        preparePreferences();
    }

    /**
     * An empty mailbox id becomes ALL, and a missing phone number or SMS code empties the token,
     * which onPrepareOptionsMenu checks through hasToken. The user is saved only when something
     * changed, and each field must be non-null since length() is called on it.
     */
    private void prepareUser() {
        UserManager userManager = UserManager.getDefaultUserManager(this);
        User u = userManager.getCurrentUser();

        boolean changed = false;
        if (u.mailboxid.length() == 0) {
            changed = true;
            u.mailboxid = "ALL";
        }
        if (u.phone_number.length() == 0 || u.sms_code.length() == 0) {
            changed = true;
            u.token = "";
        }

        if (changed) {
            userManager.save(u);
        }
    }

    private void preparePreferences() {
    }

    /**
     * Entry point for every input source on both tabs. Offline, it only shows a network error and
     * leaves the stored context as it was. Online, it records id, input and action first, because
     * onCodeReceived reads those fields, then shows a wait dialog and requests the code; the call
     * runs on a new thread, its result comes back on the main thread, and the dialog is closed
     * before either outcome is handled.
     */
    @Override
    public void request_receiveCode(String mailboxId, InputType inputType, ActionType actionType) {

        boolean isOnline = isOnline();

        if (!isOnline) {
            this.showErrorBadNetworkConnectionDialog();
        } else {

            mMailboxId = mailboxId;
            mInputType = inputType;
            mActionType = actionType;

            showWaitDialog("Requesting code");

            Observable<ReceiveCode> observable = Api.getDefaultApi(this).mailbox()
                    .receiveCode(mMailboxId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread());
            mReceiveCodeSub = observable.subscribe(new Observer<ReceiveCode>() {
                @Override
                public void onCompleted() {
                    Timber.d("");
                }

                @Override
                public void onError(Throwable e) {
                    closeWaitDialog();
                    onRequestError(e);
                }

                @Override
                public void onNext(ReceiveCode response) {
                    closeWaitDialog();
                    onCodeReceived(response);
                }
            });
        }
    }

    /**
     * Routes on the stored context: an NFC delivery opens the box directly, any other delivery
     * shows the code in ReceiveCodeActivity, and any other action is handled as pickup by asking
     * the pickup tab for its parcel list. The code is stored first because execute_openBox and the
     * log numbering in onCompleted read mReceiveCode.
     */
    private void onCodeReceived(ReceiveCode value) {

        mReceiveCode = value;

        if (mActionType == ActionType.DELIVERY) {
            if (mInputType == InputType.NFC) {
                execute_openBox();
            } else {
                startReceiveCodeActivity(value, mInputType, mMailboxId);
            }
        } else {

            PlaceholderFragment homeFragment = (PlaceholderFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragment_home");
            PickupTabFragment pickupTabFragment = (PickupTabFragment) homeFragment.getAdapter().getItem(1);
            pickupTabFragment.request_getPickupList();
        }
    }

    /**
     * Request.
     */
    private void request_confirmDelivery() {

        // Called right after the box reports it opened. Offline, the opening ends at once. On a
        // server error the error is shown and isOpening is cleared 4000 ms later, so NFC delivery
        // taps stay ignored that long. Success goes to the delayed finish screen.
        boolean isOnline = isOnline();

        if (!isOnline) {
            showErrorBadNetworkConnectionDialog();
            mState.isOpening = false;
        } else {

            showWaitDialog("Finishing delivery");

            Observable<IntegerResponse> request = Api.getDefaultApi(HomeActivity.this).mailbox()
                    .delivery(mMailboxId);
            Observable<IntegerResponse> o = request.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread());
            mConfirmDeliverySub = o.subscribe(new Observer<IntegerResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    closeWaitDialog();
                    onRequestError(e);

                    // mDelaySub acts as a guard: a delay starts only when none is pending, and its
                    // callback unsubscribes it so the next check passes.
                    if (mDelaySub.isUnsubscribed()) {
                        mDelaySub = delay(4000).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {

                                mState.isOpening = false;
                                mDelaySub.unsubscribe();
                            }
                        });
                    }
                }

                @Override
                public void onNext(IntegerResponse result) {

                    startDeliveryFinishActivity();
                }
            });
        }
    }

    /**
     * An invalid id gets a long toast and false, so callers simply stop there.
     */
    @Override
    public boolean validateMailboxId(String mailboxId) {
        boolean isValid = BoxUtil.isMailbox(mailboxId);
        if (!isValid) {
            Toast.makeText(this, R.string.malformed_box_id, Toast.LENGTH_LONG).show();
        }
        return isValid;
    }

    /**
     * Pickup tab fragment.
     */
    public static class PickupTabFragment extends BaseTabFragment implements View.OnClickListener {

        private EditText edittext_mailboxid;
        private Button button_qrcode;
        private ArrayList<Parcel> mParcels = null;

        private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
        private Subscription mPickupListSub = Subscriptions.empty();

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tab_pickup_mode, container, false);
            mActionType = ActionType.PICKUP;
            return rootView;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Both pages are created together; only the one showing retitles the bar.
            if (getUserVisibleHint()) {
                ((HomeActivity) getActivity()).setActionBarTitle("Pickup mode");
            }
        }

        /**
         * Views are looked up and listeners set on each resume, and onPause removes the scan
         * button's click listener again. The scan button is disabled on devices without a camera.
         */
        @Override
        public void onResume() {
            super.onResume();

            button_qrcode = (Button) getView().findViewById(R.id.button_qrcode);
            edittext_mailboxid = (EditText) getView().findViewById(R.id.edittext_mailboxid);

            boolean hasCamera = getActivity().getPackageManager().hasSystemFeature("android.hardware.camera");
            button_qrcode.setEnabled(hasCamera);
            button_qrcode.setOnClickListener(this);

            edittext_mailboxid.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // Stored in the fragment so request_getPickupList and
                        // startPackageListActivity later use the id that was typed.
                        mInputType = InputType.KEYPAD;
                        mMailboxId = edittext_mailboxid.getText().toString();

                        if (mListener.validateMailboxId(mMailboxId)) {
                            mListener.request_receiveCode(mMailboxId, InputType.KEYPAD, mActionType);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();

            ((Button) getView().findViewById(R.id.button_qrcode)).setOnClickListener(null);
        }

        /**
         * Cancelling the pickup-list call here means a result arriving after the stop never opens
         * the list; the requesting flag is reset with it.
         */
        @Override
        public void onStop() {

            if (mPickupListSub != null) {
                mPickupListSub.unsubscribe();
            }
            mIsRequesting.set(false);
            super.onStop();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_qrcode) {
                Intent i = new Intent(getActivity(), BarcodeScannerActivity.class);
                startActivityForResult(i, RequestCode.RETRIEVE_SCANNING_RESULTS.getValue());
            }
        }

        /**
         * Called by the activity for NFC taps and by onActivityResult for scans: shows the id in
         * the field, buzzes, and starts the receive-code request that later leads to
         * request_getPickupList. It needs onResume to have run, since edittext_mailboxid is
         * assigned there.
         */
        public void setMailboxid(String mailboxid, InputType inputType) {
            mMailboxId = mailboxid;
            edittext_mailboxid.setText(mailboxid);

            mListener.vibrate();
            mListener.request_receiveCode(mailboxid, inputType, mActionType);
        }

        /**
         * Passes the fetched parcels, the id, and whether the id equals the configured central
         * delivery point.
         */
        public void startPackageListActivity() {
            Intent i = new Intent(getActivity(), ParcelListActivity.class);
            i.putParcelableArrayListExtra("parcel_list", mParcels);
            i.putExtra("mailboxid", mMailboxId);

            boolean is_central_delivery_point = isCentralDeliveryPoint(mMailboxId);
            i.putExtra("IS_CENTRAL_DELIVERY_POINT", is_central_delivery_point);

            startActivity(i);
        }

        /**
         * A null id is never the central delivery point.
         */
        private boolean isCentralDeliveryPoint(String mailbox_id) {
            boolean result = false;
            if (mailbox_id != null) {
                result = mailbox_id.equals(PelbeVikConf.CDP.mailbox_id);
            }
            return result;
        }

        /**
         * Fetches the pickup list for the id this fragment holds, on a new thread with the result
         * handled on the main thread. mIsRequesting is true while the call runs and is cleared on
         * both outcomes and in onStop. The response list is copied into a new ArrayList before
         * handling.
         */
        public void request_getPickupList() {

            boolean isOnline = isOnline();

            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();
            } else {

                mIsRequesting.set(true);

                showWaitDialog("Checking packet list");

                String urlPart = mMailboxId;
                Observable<PickupListResponse> request = Api.getDefaultApi(getActivity())
                        .mailbox().getPickupList(urlPart, 1);
                Observable<PickupListResponse> o = request.observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread());
                mPickupListSub = o.subscribe(new Observer<PickupListResponse>() {
                    @Override
                    public void onCompleted() {

                        Timber.d("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        mIsRequesting.set(false);
                        closeWaitDialog();
                        onRequestError(e);
                    }

                    @Override
                    public void onNext(PickupListResponse result) {

                        mIsRequesting.set(false);
                        closeWaitDialog();
                        onPickupListSucceed(new ArrayList<>(result.response.result));
                    }
                });
            }
        }

        /**
         * A null or empty list shows an information dialog naming the box instead of opening the
         * list.
         */
        private void onPickupListSucceed(ArrayList<Parcel> result) {
            if (result != null && result.size() > 0) {
                mParcels = result;
                startPackageListActivity();
            } else {
                AlertDialogBuilder.show(getActivity(), "Information", "No waiting packets in the box: " + mMailboxId);
            }
        }

        /**
         * Replaces the base handler completely: a valid scan goes through setMailboxid, any result
         * other than OK shows an unrecognised-barcode error, and other request codes are ignored
         * without calling super.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == RequestCode.RETRIEVE_SCANNING_RESULTS.getValue()) {

                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (mListener.validateMailboxId(result)) {
                        setMailboxid(result, InputType.BARCODE);
                    }
                } else {
                    this.showErrorDialog(getActivity().getResources().getString(R.string.unrecognized_barcode));
                }
            }
        }
    }

    /**
     * Delivery Mode.
     */
    public static class DeliveryTabFragment extends BaseTabFragment implements View.OnClickListener {

        private Button button_nfc;
        private EditText edittext_mailboxid;
        private Button button_qrcode;
        private ImageView nfc_use_image;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tab_delivery_mode, container, false);
            mActionType = ActionType.DELIVERY;
            return rootView;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Both pages are created together; only the one showing retitles the bar.
            if (getUserVisibleHint()) {
                ((HomeActivity) getActivity()).setActionBarTitle("Delivery mode");
            }
        }

        /**
         * NFC controls start disabled with the grey image and are enabled, with click listeners,
         * only when the device has NFC and it is on, so they follow the setting each time the tab
         * resumes.
         */
        @Override
        public void onResume() {
            super.onResume();

            button_qrcode = (Button) getView().findViewById(R.id.button_qrcode);
            nfc_use_image = (ImageView) getView().findViewById(R.id.nfc_use_image);
            button_nfc = (Button) getView().findViewById(R.id.button_nfc);
            edittext_mailboxid = (EditText) getView().findViewById(R.id.edittext_mailboxid);

            boolean hasCamera = getActivity().getPackageManager().hasSystemFeature("android.hardware.camera");
            button_qrcode.setEnabled(hasCamera);
            button_qrcode.setOnClickListener(this);

            button_nfc.setEnabled(false);
            nfc_use_image.setEnabled(false);
            nfc_use_image.setImageDrawable(getResources().
                    getDrawable(R.drawable.nfc_here_small_disabled));

            if (hasNfcFeature() && isNfcEnabled()) {
                button_nfc.setEnabled(true);
                nfc_use_image.setEnabled(true);
                nfc_use_image.setImageDrawable(getResources().
                        getDrawable(R.drawable.nfc_here_small));

                button_nfc.setOnClickListener(this);
                nfc_use_image.setOnClickListener(this);
            }

            edittext_mailboxid.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        String mailboxid = edittext_mailboxid.getText().toString();
                        if (mListener.validateMailboxId(mailboxid)) {
                            mListener.request_receiveCode(mailboxid, InputType.KEYPAD, mActionType);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Detaches the scan and key listeners set in onResume; the NFC listeners stay, and
         * onResume sets them again when NFC is available.
         */
        @Override
        public void onPause() {
            super.onPause();

            button_qrcode.setOnClickListener(null);
            edittext_mailboxid.setOnKeyListener(null);
        }

        @Override
        public void onClick(View v) {

            int resId = v.getId();

            if (resId == R.id.button_qrcode) {
                Intent i = new Intent(getActivity(), BarcodeScannerActivity.class);
                startActivityForResult(i, RequestCode.RETRIEVE_SCANNING_RESULTS.getValue());
            }
            // The NFC button and the NFC image both record NFC as the input type and pass it to
            // NfcInputActivity.
            if (resId == R.id.button_nfc || resId == R.id.nfc_use_image) {
                mInputType = InputType.NFC;
                Intent i = new Intent(getActivity(), NfcInputActivity.class);
                i.putExtra("input_type", mInputType.getCode());
                startActivity(i);
            }
        }
    }

    /**
     * Connection and start events need no action; only completion, error and disconnect are
     * handled.
     */
    @Override
    public void onConnect() {
    }

    /**
     * Tag disconnected the Smartphone NFC antenna.
     */
    @Override
    public void onDisconnect(IBoxCommand command) {

        // Only a box lost during OPEN_BOX matters: the wait dialog closes, a toast shows, and
        // isOpening is cleared 3000 ms later using the same single-delay guard as
        // request_confirmDelivery.
        if (command != null && command.getType() == Type.OPEN_BOX) {

            closeWaitDialog();
            ToastBuilder.showMessage(this, "Box disconnected", 190);

            if (mDelaySub.isUnsubscribed()) {
                mDelaySub = delay(3000).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {

                        mState.isOpening = false;
                        mDelaySub.unsubscribe();
                    }
                });
            }
        }
    }

    @Override
    public void onStart(IBoxCommand command) {
    }

    /**
     * Drives the box sequence. When OPEN_BOX succeeds the log list and index are reset, GET_LOG
     * for index 0 is sent and the delivery is confirmed with the server at once. Each GET_LOG
     * reply becomes a Log tagged with NFC and the mailbox id, and the next index is requested
     * while index + 1 is below fast_max_count. With a count of 3, indexes 0, 1 and 2 are read and
     * the chain stops after the third reply.
     */
    @Override
    public void onCompleted(IBoxCommand command, byte[] result) {

        if (command.getType() == Type.GET_LOG) {
            if (mLogs == null) {
                mLogs = new ArrayList<Log>();
            }

            Log log = new Log(result);

            // The number is last_log_id plus the index plus one, or 0 when the server sent none;
            // last_log_id 40 at index 2 gives 43. mReceiveCode is set here because execute_openBox
            // runs only with a stored code.
            Integer last_log_id = mReceiveCode.response.result.last_log_id;
            int log_id = last_log_id == null ? 0 : last_log_id + mLogIndex + 1;
            log.setSource(Communication.NFC);
            log.setMailboxId(mMailboxId);
            Timber.d("LOG |\u00a0GET (value=%s)", ByteUtil.toHexString(log.getData()));
            mLogs.add(log);
        }
        if (command.getType() == Type.OPEN_BOX) {
            mLogs = null;
            mLogIndex = 0;

            execute_getLog(mLogIndex);

            // After the box is opened, we call the 'confirm delivery' web service
            request_confirmDelivery();
        }
        if (command.getType() == Type.GET_LOG) {
            if (mLogIndex + 1 < PelbeVikConf.LOG.fast_max_count) {
                mLogIndex++;
                execute_getLog(mLogIndex);
            }
        }
    }

    @Override
    public void onError(IBoxCommand command, BoxErrorCode error) {

        // Only OPEN_BOX errors reach the user, and they end the opening. A GET_LOG error just ends
        // the log chain.
        if (command.getType() == Type.OPEN_BOX) {
            ToastBuilder.showMessage(this, error.getMessage(), 190);
            closeWaitDialog();
            mState.isOpening = false;
        }
    }

    /**
     * Called from each tab's onStart; tab changes need no handling here.
     */
    @Override
    public void onTabChanged(ActionType value) {
    }

    /**
     * Does nothing when no receive code is stored. The executor is created in onCreate or
     * onResume, before any code can arrive. The opening lasts until the delivery is finished or
     * the box fails or leaves.
     */
    private void execute_openBox() {
        if (mReceiveCode != null) {
            mState.isOpening = true;
            IBoxCommandFactory factory = new NfcBoxCommandFactory();
            IBoxCommand cmd = factory.openBox(mReceiveCode);

            mBoxCommandExecutor.execute(cmd);
        }
    }

    /**
     * Builds a GET_LOG command for the given index and runs it on the shared executor; the reply
     * comes back through onCompleted or onError.
     */
    private void execute_getLog(Short index) {

        IBoxCommandFactory factory = new NfcBoxCommandFactory();
        IBoxCommand cmd = factory.getLog(index);

        mBoxCommandExecutor.execute(cmd);
    }
}
