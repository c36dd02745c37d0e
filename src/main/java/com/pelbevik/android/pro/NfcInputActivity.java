/*
 * Runs the mailbox delivery screen, in which a phone tap on a box's NFC tag opens the box with a
 * code fetched from the server. onCreate reads the action and input types from the launching
 * intent, adds the text fragment and, when NFC is present and on, creates the NFC stack with the
 * command executor as its event listener; the lifecycle methods forward to that stack. An NDEF
 * intent yields the mailbox id, which request_receiveCode sends to the server; the code is stored
 * and opened at once if the box is connected, or later from onConnect. When OPEN_BOX completes,
 * the code is marked consumed, GET_LOG commands read log entries one after another into mLogs, and
 * delivery is confirmed to the server. On confirmation, after a delay, the collected logs go to
 * LogSubmitService and DeliveryFinishActivity replaces the task.
 */
package com.pelbevik.android.pro;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appnearme.micronfcstack.library.IMicroNFCStackEvents;
import com.appnearme.micronfcstack.library.MicroNFCStackAPI;
import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.box.BoxErrorCode;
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
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.util.ToastBuilder;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class NfcInputActivity extends BaseActivity implements BoxCommandExecutor.OnExecuteListener {

    /**
     * Log entries read from the box after an opening; set to null after OPEN_BOX and after being
     * handed to the service, and recreated by the next GET_LOG result.
     */
    private ArrayList<Log> mLogs = new ArrayList<>();
    /**
     * Index of the log entry most recently requested with GET_LOG; reset to 0 on each successful
     * opening.
     */
    private Short mLogIndex = 0;

    private MicroNFCStackAPI mNfcStackAPI;
    private IBoxCommandExecutor mBoxCommandExecutor;

    private ActionType mActionType;
    private InputType mInputType;

    /**
     * Mailbox id taken from the most recently read tag URL.
     */
    private String mMailboxId;
    /**
     * Last code from the server; its is_consumed and mailbox_id fields are overwritten locally and
     * decide whether the code may be used or a new one fetched.
     */
    private ReceiveCode mReceiveCode;

    /**
     * Starts as empty so that onStop can call unsubscribe before any request has been made.
     */
    private Subscription mReceiveCodeSub = Subscriptions.empty();
    private Subscription mConfirmDeliverySub = Subscriptions.empty();
    /**
     * Starts as unsubscribed so the first isUnsubscribed() check passes; each delay callback
     * unsubscribes it again, so only one delay runs at a time.
     */
    private Subscription mDelaySub = Subscriptions.unsubscribed();

    private State mState = new State();

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_input);

        mMailboxId = null;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to ActionType.UNDEFINED and InputType.UNKNOWN.
            mActionType = ActionType.from(intent.getIntExtra("action_type", ActionType.UNDEFINED.getValue()));
            mInputType = InputType.fromCode(intent.getIntExtra("input_type",
                    com.pelbevik.android.common.enumeration.InputType.UNKNOWN.getCode()));
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();
            args.putInt("action_type", mActionType.getValue());
            args.putInt("input_type", mInputType.getCode());
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragment_nfc_input")
                    .commit();
        }

        // Without NFC present and enabled, mNfcStackAPI stays null and every lifecycle forward
        // below is skipped.
        if (hasNfcFeature() && isNfcEnabled()) {
            mBoxCommandExecutor = new NfcCommandExecutor(this);

            // The executor is cast to the stack's event interface, so tag events from the stack
            // reach the executor, which reports back through the OnExecuteListener methods of this
            // activity.
            mNfcStackAPI = MicroNFCStackAPI.create(this,
                    (IMicroNFCStackEvents) mBoxCommandExecutor,
                    new String[]{PelbeVikConf.NFC.url},
                    PelbeVikConf.NFC.aid);
            mNfcStackAPI.activityCreate();
        }

        setActionBarTitle(R.string.screen_13_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityResume();
        }
    }

    @Override
    protected void onPause() {
        // Stack pause and stop run before super, in reverse order to start and resume, which run
        // after super.
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mNfcStackAPI != null) {
            mNfcStackAPI.activityStop();
        }
        // Cancels pending web requests so their callbacks do not touch dialogs or views after the
        // screen is stopped.
        mReceiveCodeSub.unsubscribe();
        mConfirmDeliverySub.unsubscribe();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        preProcessIntent(intent);

        // The intent reaches the parent only when the stack exists and reports that it did not
        // handle it.
        if (mNfcStackAPI != null && !mNfcStackAPI.activityNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    //endregion

    //region Nfc Stack Events

    private void preProcessIntent(Intent intent) {
        // Only NDEF discoveries carrying a tag are used. If the data is the configured NFC URL
        // followed by "/ABC/", removing the URL and then every slash leaves "ABC" as the mailbox
        // id.
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                mMailboxId = null;

                String url = intent.getData().toString();
                mMailboxId = url.replace(PelbeVikConf.NFC.url, "");

                mMailboxId = mMailboxId.replace("/", "");
                Timber.i("NFC new PelbeVik box discovered, mailboxID: %s", mMailboxId);

                // Passes the stored action type; whether a request actually starts is decided
                // inside request_receiveCode.
                request_receiveCode(mActionType, mMailboxId);
            }
        }
    }

    private void execute_openBox(@NonNull ReceiveCode receiveCode) {
        if (receiveCode != null) {
            // A fresh factory builds each command; the executor runs it and reports through
            // onCompleted, onError or onDisconnect.
            IBoxCommandFactory factory = new NfcBoxCommandFactory();
            IBoxCommand cmd = factory.openBox(receiveCode);
            mBoxCommandExecutor.execute(cmd);
        }
    }

    private void execute_getLog(Short logIndex) {
        IBoxCommandFactory factory = new NfcBoxCommandFactory();
        IBoxCommand cmd = factory.getLog(logIndex);
        mBoxCommandExecutor.execute(cmd);
    }

    //endregion

    //region UI

    private PlaceholderFragment getFragment() {
        // Finds the fragment by the tag it was added under in onCreate; returns null if it is not
        // attached.
        return (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("fragment_nfc_input");
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    //endregion

    //region Web requests

    /**
     * Requests an authentication code from the server, prerequisite for opening the box
     */
    private void request_receiveCode(ActionType actionType, String mailboxId) {
        // A new code is requested only when no box opening is in progress and there is no code yet,
        // the last one is consumed or it belongs to another mailbox. A repeated tap on the same
        // mailbox while an unused code is held starts no request.
        if (!mState.isOpeningBox && (mReceiveCode == null || mReceiveCode.response.result.is_consumed
                || !mailboxId.equals(mReceiveCode.response.result.mailbox_id))) {
            boolean isOnline = isOnline();
            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();
            } else {
                showWaitDialog("Requesting code");

                Observable<ReceiveCode> request = Api.getDefaultApi(this).mailbox().receiveCode(mailboxId);
                // The request runs on a new thread and its callbacks are delivered on the main
                // thread, so they can update dialogs and views.
                Observable<ReceiveCode> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
                mReceiveCodeSub = observable.subscribe(new Observer<ReceiveCode>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        closeWaitDialog();
                        onRequestError(e);
                        // After a failed request, isOpeningBox is cleared once delay(4000) emits;
                        // the check keeps a second delay from starting while one is pending.
                        if (mDelaySub.isUnsubscribed()) {
                            mDelaySub = delay(4000).subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    mState.isOpeningBox = false;
                                    mDelaySub.unsubscribe();
                                }
                            });
                        }
                    }

                    @Override
                    public void onNext(ReceiveCode result) {
                        closeWaitDialog();
                        // The stored mActionType is passed rather than the parameter of the
                        // enclosing method.
                        onReceiveCodeSucceed(mActionType, result);
                    }
                });
            }
        }
    }

    private void onReceiveCodeSucceed(ActionType actionType, ReceiveCode result) {
        mActionType = actionType;
        mReceiveCode = result;
        // A fresh code starts unused and bound to the current mailbox, which is what onConnect and
        // request_receiveCode check.
        mReceiveCode.response.result.is_consumed = false;
        mReceiveCode.response.result.mailbox_id = mMailboxId;

        PlaceholderFragment frg = getFragment();
        if (frg != null) {
            Spanned text = Html.fromHtml(String.format("Authentication code: <b>%s</b><br>Last log ID: <b>%d</b>",
                    mReceiveCode.response.result.code, mReceiveCode.response.result.last_log_id));
            frg.setText(text);
        }

        // If the box is not connected yet, the opening waits for onConnect.
        if (mBoxCommandExecutor.isConnected()) {
            execute_openBox(mReceiveCode);
        }
    }

    /**
     * Called when OPEN_BOX completes, while GET_LOG commands are still reading logs from the box.
     */
    private void request_confirmDelivery() {
        boolean isOnline = isOnline();
        if (!isOnline) {
            showErrorBadNetworkConnectionDialog();
        } else {
            showWaitDialog("Finishing delivery");

            Observable<IntegerResponse> request = Api.getDefaultApi(this).mailbox().delivery(mMailboxId);
            Observable<IntegerResponse> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
            mConfirmDeliverySub = observable.subscribe(new Observer<IntegerResponse>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    closeWaitDialog();
                    onRequestError(e);
                    if (mDelaySub.isUnsubscribed()) {
                        mDelaySub = delay(4000).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // This delay changes no state; it only occupies mDelaySub until it
                                // emits.
                                mDelaySub.unsubscribe();
                            }
                        });
                    }
                }

                @Override
                public void onNext(IntegerResponse result) {
                    // The wait dialog stays up here; onDelayFinished closes it once delay(3000)
                    // emits.
                    startDeliveryFinishActivity();
                }
            });
        }
    }

    private void startDeliveryFinishActivity() {
        delay(3000).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                onDelayFinished();
            }
        });
    }

    //endregion

    private void onDelayFinished() {
        closeWaitDialog();

        // Only logs collected before the delay ends are sent; mLogs may be null if no GET_LOG has
        // completed since the opening.
        if (mLogs != null && mLogs.size() > 0) {
            Intent service = new Intent(this, LogSubmitService.class);
            service.putParcelableArrayListExtra("logs", mLogs);
            service.putExtra("many", true);
            startService(service);

            // Cleared after handing the list to the service so the same entries are not submitted
            // twice.
            mLogs = null;
        }

        Intent intent = new Intent(this, DeliveryFinishActivity.class);
        intent.putExtra("mailboxid", mMailboxId);
        intent.putExtra("input_type", mInputType.getCode());
        // NEW_TASK with CLEAR_TASK clears the current task, so the finish screen becomes its root
        // and Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //region BoxCommand callbacks

    @Override
    public void onConnect() {
        // Opening is attempted only with an unused code of this mailbox, so reconnecting after a
        // successful opening does not reuse it, nor does another mailbox get it.
        if (mReceiveCode != null && !mReceiveCode.response.result.is_consumed
                && mReceiveCode.response.result.mailbox_id.equals(mMailboxId)) {
            execute_openBox(mReceiveCode);
        }
    }

    @Override
    public void onDisconnect(IBoxCommand command) {
        Timber.d("NFC | onDisconnect > %s", command != null ? command.getType().toString() : "null");
        // Only a disconnect during OPEN_BOX closes the dialog and shows a message; disconnects
        // during other commands are just logged.
        if (command != null && command.getType() == Type.OPEN_BOX) {
            closeWaitDialog();
            ToastBuilder.showMessage(this, "Box disconnected", 190);

            if (mDelaySub.isUnsubscribed()) {
                mDelaySub = delay(3000).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mDelaySub.unsubscribe();
                    }
                });
            }
        }
    }

    @Override
    public void onStart(IBoxCommand command) {
    }

    @Override
    public void onCompleted(IBoxCommand command, byte[] data) {
        Timber.d("NFC | onCompleted > %s", command.getType().toString());

        // Each GET_LOG result is parsed into a Log, tagged with NFC and the mailbox id, and
        // appended, then the next index is requested. With slow_max_count 3, indices 0, 1 and 2
        // are read; after index 2, 2 + 1 < 3 fails and the chain stops.
        if (command.getType() == Type.GET_LOG) {
            if (mLogs == null) {
                mLogs = new ArrayList<>();
            }

            Log log = new Log(data);

            //todo add log id to log entitity
            Integer last_log_id = mReceiveCode.response.result.last_log_id;
            int logId = (last_log_id == null ? 0 : last_log_id + mLogIndex + 1);

            log.setSource(Communication.NFC);
            log.setMailboxId(mMailboxId);
            mLogs.add(log);

            if (mLogIndex + 1 < PelbeVikConf.LOG.slow_max_count) {
                mLogIndex++;
                execute_getLog(mLogIndex);
            }
        }

        // Marking the code consumed stops onConnect from reopening with it and makes the next tap
        // fetch a new code; the log buffer and index are reset before reading starts at index 0.
        if (command.getType() == Type.OPEN_BOX) {
            mReceiveCode.response.result.is_consumed = true;
            mLogs = null;
            mLogIndex = 0;

            execute_getLog(mLogIndex);
            request_confirmDelivery();
        }
    }

    @Override
    public void onError(IBoxCommand command, BoxErrorCode error) {
        Timber.d("NFC | onError > %s", command.getType().toString());

        if (command.getType() == Type.OPEN_BOX) {
            // TAG_NOT_CONNECTED shows no message; any other error is shown as a toast.
            if (error != BoxErrorCode.TAG_NOT_CONNECTED) {
                //todo check if dialog
                ToastBuilder.showMessage(this, error.getMessage(), 190);
            }
            // A rejected code is marked consumed so the next tap on this mailbox requests a new
            // one instead of retrying it.
            if (error == BoxErrorCode.AUTH_FAILED) {
                mReceiveCode.response.result.is_consumed = true;
            }
        }
    }

    //endregion

    //region Internal classes

    public static class PlaceholderFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_nfc_input, container, false);

            return rootView;
        }

        /**
         * Uses getView(), so it must be called only after onCreateView has built the view.
         */
        public void setText(Spanned value) {
            TextView label = (TextView) getView().findViewById(R.id.label);
            label.setText(value);
        }
    }

    /**
     * Flags shared across the callbacks; request_receiveCode starts no request while isOpeningBox
     * is true.
     */
    private static class State {
        /**
         * Currently in the process of opening box
         */
        public boolean isOpeningBox;

        public boolean isBoxOpened;
    }

    //endregion
}
