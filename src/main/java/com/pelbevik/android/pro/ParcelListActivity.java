/*
 * Shows the parcels of one mailbox pickup and drives its check-out. The activity copies the
 * mailbox id, the central-delivery-point flag and the parcel list from its launching intent into
 * the arguments of a nested fragment, and the fragment does the work. For an ordinary mailbox the
 * fragment asks the API for a receive code and shows it under a countdown that fetches a new code
 * when it finishes. At a central delivery point it hides the code area instead: tapping a row
 * opens a barcode scanner, the returned scan id is matched against the list, and the API is asked
 * to validate that parcel. All requests share one subscription field and one in-flight flag, so a
 * new request is skipped while another runs, and onStop cancels whichever one is pending.
 */
package com.pelbevik.android.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.enumeration.RequestCode;
import com.pelbevik.android.common.enumeration.ResponseError;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.Parcel;
import com.pelbevik.android.common.rx.FlatMapFunc;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.response.PickupListResponse;
import com.pelbevik.android.common.widget.CountDownView;
import com.pelbevik.android.pro.adapter.ParcelArrayAdapter;
import com.pelvivia.android.common.util.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Hosts the fragment that does the work. It implements ParcelListListener because the fragment's
 * onAttach casts its host to that type and throws otherwise.
 */
public class ParcelListActivity extends BaseActivity implements ParcelListListener {
    private String mMailboxId;
    private boolean mIsCentralDeliveryPoint;

    /**
     * Parcels from the launching intent. This class only hands them to the fragment through its
     * arguments, which the fragment manager keeps when the activity is recreated.
     */
    private ArrayList<Parcel> mParcels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);

        // Runs only on first creation. On recreation the fragment manager restores the existing
        // fragment, and adding a new one here would stack a second copy in the container.
        if (savedInstanceState == null) {

            // Create fragment and pass it the mailbox arguments from the intent
            PlaceholderFragment fragment = new PlaceholderFragment();
            Intent i = getIntent();
            // With no intent the fragment gets no arguments, so its mailbox id stays null, its
            // flag stays false and its list stays null.
            if (i != null) {
                mMailboxId = i.getStringExtra("mailboxid");
                mIsCentralDeliveryPoint = i.getBooleanExtra("IS_CENTRAL_DELIVERY_POINT", false);
                mParcels = i.getParcelableArrayListExtra("parcel_list");

                Bundle args = new Bundle();
                args.putString("mailboxid", mMailboxId);
                args.putBoolean("IS_CENTRAL_DELIVERY_POINT", mIsCentralDeliveryPoint);
                args.putParcelableArrayList("parcel_list", mParcels);
                fragment.setArguments(args);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragment_package_list")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // These two values come back in onRestoreInstanceState. The parcel list is not written
        // here.
        savedInstanceState.putString("mailboxid", mMailboxId);
        savedInstanceState.putBoolean("IS_CENTRAL_DELIVERY_POINT", mIsCentralDeliveryPoint);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mMailboxId = savedInstanceState.getString("mailboxid");
            mIsCentralDeliveryPoint = savedInstanceState.getBoolean("IS_CENTRAL_DELIVERY_POINT");
        }
    }

    /**
     * Does the work for this screen. It takes its values from the arguments in onViewCreated and
     * wires its views in onResume, removing the wiring again in onPause. Requests go out on a new
     * thread, and their results are handled on the main thread, where they update the adapter and
     * views.
     */
    public static class PlaceholderFragment extends BaseFragment implements View.OnClickListener {
        /**
         * Set only as a type check on the host, since the interface declares no methods.
         */
        private ParcelListListener mListener;

        private String mMailboxid;
        private boolean mIsCentralDeliveryPoint;
        private ArrayList<Parcel> mParcels;

        /**
         * Stays null until a receive-code request succeeds. onResume uses the null to decide
         * whether to request a code.
         */
        private String mCodeReceived;

        /**
         * Holds -1 when no row is selected. It is set by a row tap or a scan match and read by
         * request_validatePickup and onValidatePickupSucceed, which resets it.
         */
        private int mSelectedIndex = -1;

        /**
         * Set before each request subscribes and cleared in onNext, in onError and in onStop.
         * While it is set, every request_* method returns without sending anything.
         */
        private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
        /**
         * Starts as an empty subscription so onStop can always unsubscribe, even if no request was
         * ever made.
         */
        private Subscription mSubscription = Subscriptions.empty();

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mListener = (ParcelListListener) activity;

            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement PackageListListener");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_package_list, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Reads the arguments set by the host activity. The saved state, applied later in
            // onViewStateRestored, overrides the id and the flag.
            Bundle args = getArguments();
            if (args != null) {
                mMailboxid = args.getString("mailboxid");
                mIsCentralDeliveryPoint = args.getBoolean("IS_CENTRAL_DELIVERY_POINT");
                mParcels = args.getParcelableArrayList("parcel_list");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("mailboxid", mMailboxid);
            outState.putBoolean("IS_CENTRAL_DELIVERY_POINT", mIsCentralDeliveryPoint);
            // The selection is saved because a scan launched from a row must still know its row
            // after the fragment is recreated.
            outState.putInt("mSelectedIndex", mSelectedIndex);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);

            // onViewStateRestored runs after onViewCreated, so on recreation these saved values
            // replace the ones just read from the arguments.
            if (savedInstanceState != null) {
                mMailboxid = savedInstanceState.getString("mailboxid");
                mIsCentralDeliveryPoint = savedInstanceState.getBoolean("IS_CENTRAL_DELIVERY_POINT");
                mSelectedIndex = savedInstanceState.getInt("mSelectedIndex");
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            final TextView text_title = (TextView) getView().findViewById(R.id.text_title);
            final ViewGroup code_received_layout = (ViewGroup) getView().findViewById(R.id.code_received_layout);

            final Button button_cancel = (Button) getView().findViewById(R.id.button_cancel);
            final Button button_done = (Button) getView().findViewById(R.id.button_done);

            final ListView list_scanid = (ListView) getView().findViewById(R.id.list_scanid);

            final Button button_refresh = (Button) getView().findViewById(R.id.button_refresh);
            final TextView text_mailboxid = (TextView) getView().findViewById(R.id.text_mailboxid);
            CountDownView view_countdown = (CountDownView) getView().findViewById(R.id.view_countdown);

            // Listeners are attached on every resume because onPause detaches them.
            button_cancel.setOnClickListener(this);
            button_done.setOnClickListener(this);

            // Only an ordinary mailbox gets the countdown, the refresh button and the automatic
            // requests. When the countdown finishes, a new code is requested.
            if (!mIsCentralDeliveryPoint) {
                text_mailboxid.setText("Mailbox ID: " + mMailboxid);

                view_countdown.setOnCountDownListener(new CountDownView.OnCountDownListener() {
                    @Override
                    public void onWarn(CountDownView v) {

                    }

                    @Override
                    public void onFinish(CountDownView v) {
                        request_receiveCode();
                    }
                });

                button_refresh.setOnClickListener(this);

                // With no code yet, a code is requested. With a code but no parcel list, an empty
                // list is created so the adapter below has something to wrap, and the pickup list
                // is fetched. With both present, nothing is sent.
                if (mCodeReceived == null) {
                    request_receiveCode();

                } else if (mParcels == null) {
                    mParcels = new ArrayList<>();
                    request_getPickupList();
                }
            }

            if (mIsCentralDeliveryPoint) {
                text_title.setVisibility(View.GONE);
                code_received_layout.setVisibility(View.GONE);

            } else {
                text_title.setVisibility(View.VISIBLE);
                code_received_layout.setVisibility(View.VISIBLE);
            }

            // The adapter is rebuilt from mParcels on every resume. onGetPickupListSucceed later
            // fills it through the adapter itself.
            ParcelArrayAdapter adapter = new ParcelArrayAdapter(getActivity(), mParcels);
            list_scanid.setAdapter(adapter);

            // define what should be done when selecting
            // an entry in the list
            list_scanid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Parcel itemAtPosition = (Parcel) list_scanid.getItemAtPosition(position);

                    // Taps only act at a central delivery point. The row index is kept and the
                    // scanner is opened, and its answer comes back through onActivityResult.
                    if (mIsCentralDeliveryPoint) {
                        mSelectedIndex = position;

                        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                        startActivityForResult(intent, RequestCode.RETRIEVE_SCANNING_RESULTS.getValue());
                    }
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();

            // Detaches every listener and stops the countdown, so a countdown that ends while
            // paused cannot start a request.
            final Button button_cancel = (Button) getView().findViewById(R.id.button_cancel);

            final Button button_refresh = (Button) getView().findViewById(R.id.button_refresh);
            final Button button_done = (Button) getView().findViewById(R.id.button_done);
            final CountDownView view_countdown = (CountDownView) getView().findViewById(R.id.view_countdown);

            button_cancel.setOnClickListener(null);
            button_refresh.setOnClickListener(null);

            button_done.setOnClickListener(null);

            view_countdown.stop();
            view_countdown.setOnCountDownListener(null);
        }

        @Override
        public void onStop() {
            // Cancels the pending request so its callbacks do not touch views after the fragment
            // stops. Clearing the flag lets the next resume send requests again.
            mSubscription.unsubscribe();
            mIsRequesting.set(false);

            super.onStop();
        }

        @Override
        public void onClick(View v) {
            // The three checks are independent, and each view id matches at most one of them.
            final int resId = v.getId();

            if (resId == R.id.button_cancel) {
                getActivity().finish();
            }

            if (resId == R.id.button_done) {
                // With an empty list the success screen opens. The CLEAR_TASK and NEW_TASK flags
                // start it in a fresh task, so Back cannot return here. Otherwise the warning
                // screen gets the same id, flag and list so it can count the missing parcels.
                int missingCount = mParcels.size();
                if (missingCount == 0) {
                    Intent intent = new Intent(getActivity(), PickupFinishedWIthSuccessActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(getActivity(), PickupFinishedWithWarningActivity.class);
                    intent.putExtra("mailboxid", mMailboxid);
                    intent.putExtra("IS_CENTRAL_DELIVERY_POINT", mIsCentralDeliveryPoint);
                    intent.putParcelableArrayListExtra("parcel_list", mParcels);
                    startActivity(intent);
                }
            }

            if (resId == R.id.button_refresh) {
                // Refresh sends the same request as the countdown finishing, and the in-flight
                // flag suppresses it if one is already pending.
                request_receiveCode();
            }
        }

        /**
         * A non-null code is shown and the countdown restarts. A null code immediately triggers
         * another request, which is skipped if one is already in flight.
         */
        private void updateCodeReceivedView(String result) {
            if (result != null) {
                final TextView text_code_received = (TextView) getView().findViewById(R.id.text_code_received);
                final CountDownView view_countdown = (CountDownView) getView().findViewById(R.id.view_countdown);

                text_code_received.setText(result);
                view_countdown.start();

            } else {
                request_receiveCode();
            }
        }

        /**
         * Offline, an error dialog is shown. With a request in flight, nothing happens. Otherwise
         * the progress layout is shown and the countdown is stopped until the new code arrives.
         */
        private void request_receiveCode() {
            final RelativeLayout code_received_request_layout = (RelativeLayout) getView().findViewById(R.id.code_received_request_layout);
            final CountDownView view_countdown = (CountDownView) getView().findViewById(R.id.view_countdown);

            final boolean isOnline = isOnline();
            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();

            } else if (!mIsRequesting.get()) {
                mIsRequesting.set(true);
                showWaitDialog("Requesting code");

                code_received_request_layout.setVisibility(View.VISIBLE);
                view_countdown.stop();

                final Context context = getActivity();

                Observable<ReceiveCode> request = Api.getDefaultApi(context).mailbox().receiveCode(mMailboxid);
                // The network call runs on a new thread, and onNext and onError are delivered on
                // the main thread so they can touch views.
                Observable<ReceiveCode> observable = request
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread());
                mSubscription = observable.subscribe(new Observer<ReceiveCode>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both callbacks clear the flag and close the wait dialog before handing
                        // off, so a handler that triggers a new request is not blocked.
                        mIsRequesting.set(false);
                        closeWaitDialog();

                        onRequestError(e);
                    }

                    @Override
                    public void onNext(ReceiveCode result) {
                        mIsRequesting.set(false);
                        closeWaitDialog();

                        // The code string is taken from the response's nested result object and
                        // stored by onReceiveCodeSucceed.
                        onReceiveCodeSucceed(result.response.result.code);
                    }
                });
            }
        }

        /**
         * Follows the same offline, busy and subscribe pattern as request_receiveCode. It passes
         * the mailbox id and the literal 1 to the pickup-list call.
         */
        private void request_getPickupList() {
            final boolean isOnline = isOnline();
            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();

            } else if (!mIsRequesting.get()) {
                mIsRequesting.set(true);
                showWaitDialog("Requesting pickup list");

                final Context context = getActivity();
                Observable<PickupListResponse> request = Api.getDefaultApi(context).mailbox()
                        .getPickupList(mMailboxid, 1);
                Observable<PickupListResponse> observable = request
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread());
                mSubscription = observable.subscribe(new Observer<PickupListResponse>() {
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

                        // The response's result collection is copied into a new ArrayList before
                        // it replaces the adapter contents.
                        onGetPickupListSucceed(new ArrayList<>(result.response.result));
                    }
                });
            }
        }

        /**
         * Expects mSelectedIndex to point at a row of the current adapter.
         * onRetrieveScanningResult sets it just before calling this method.
         */
        private void request_validatePickup() {
            final ListView list_scanid = (ListView) getView().findViewById(R.id.list_scanid);

            final boolean isOnline = isOnline();
            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();

            } else if (!mIsRequesting.get()) {
                mIsRequesting.set(true);
                showWaitDialog("Validating pickup");

                ParcelArrayAdapter adapter = (ParcelArrayAdapter) list_scanid.getAdapter();
                Parcel parcel = adapter.getItem(mSelectedIndex);

                // The raw response is converted to JSON and then to a typed Integer by the two
                // FlatMapFunc steps before it reaches the observer.
                Observable<Integer> request = Api.getDefaultApi(getActivity()).mailbox()
                        .validatePickup(mMailboxid, parcel.getScanId())
                        .flatMap(FlatMapFunc.RESPONSE_TO_JSON)
                        .flatMap(FlatMapFunc.getTypedResponse(Integer.class));
                Observable<Integer> observable = request
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread());
                mSubscription = observable.subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mIsRequesting.set(false);
                        closeWaitDialog();

                        onRequestError(e);
                    }

                    @Override
                    public void onNext(Integer result) {
                        mIsRequesting.set(false);
                        closeWaitDialog();

                        onValidatePickupSucceed(result);
                    }
                });
            }
        }

        /**
         * Hides the progress layout and stores the code before showing it. Storing the code is
         * what makes later resumes skip the code request.
         */
        private void onReceiveCodeSucceed(String result) {
            final RelativeLayout code_received_request_layout = (RelativeLayout) getView().findViewById(R.id.code_received_request_layout);
            code_received_request_layout.setVisibility(View.INVISIBLE);

            mCodeReceived = result;
            updateCodeReceivedView(result);
        }

        /**
         * Replaces the adapter contents with the fetched parcels. Done is enabled only when at
         * least one parcel came back, and the empty-list text shows only when none did.
         */
        private void onGetPickupListSucceed(ArrayList<Parcel> result) {
            final RelativeLayout code_received_request_layout = (RelativeLayout) getView().findViewById(R.id.code_received_request_layout);
            code_received_request_layout.setVisibility(View.INVISIBLE);

            final ListView list_scanid = (ListView) getView().findViewById(R.id.list_scanid);

            ParcelArrayAdapter adapter = (ParcelArrayAdapter) list_scanid.getAdapter();
            adapter.clear();
            for (Parcel p : result) {
                adapter.add(p);
            }

            final boolean isEmpty = (result.size() == 0);

            final Button button_done = (Button) getView().findViewById(R.id.button_done);
            button_done.setEnabled(!isEmpty);

            final TextView text_empty_list = (TextView) getView().findViewById(R.id.text_empty_list);
            if (!isEmpty) {
                text_empty_list.setVisibility(View.GONE);

            } else {
                text_empty_list.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Marks the validated row as processing and refreshes the list. The warning screen counts
         * only parcels without this mark as missing.
         */
        private void onValidatePickupSucceed(Object result) {
            final ListView list_scanid = (ListView) getView().findViewById(R.id.list_scanid);

            ParcelArrayAdapter adapter = (ParcelArrayAdapter) list_scanid.getAdapter();
            Parcel item = adapter.getItem(mSelectedIndex);
            item._isProcessing = true;

            adapter.notifyDataSetChanged();
            mSelectedIndex = -1;
        }

        private void onRetrieveScanningResult(Object result, int errorId, String errorMessage) {
            // Any non-OK id shows a dialog: the redirection and unknown-host ids show the
            // bad-network message, and every other id shows the generic request error.
            if (errorId != ResponseError.OK.getErrorId()) {
                if (errorId == ResponseError.UnwantedRedirection.getErrorId()) {
                    AlertDialogBuilder.showErrorMessage(getActivity(), R.string.error_bad_network_connection);

                } else if (errorId == ResponseError.UnknownHost.getErrorId()) {
                    AlertDialogBuilder.showErrorMessage(getActivity(), R.string.error_bad_network_connection);

                } else {
                    AlertDialogBuilder.showErrorMessage(getActivity(), R.string.error_while_requesting);
                }

            } else {
                final ListView list_scanid = (ListView) getView().findViewById(R.id.list_scanid);

                String scanid = (String) result;
                ParcelArrayAdapter adapter = (ParcelArrayAdapter) list_scanid.getAdapter();

                boolean matched = false;
                // A linear search stops at the first parcel whose scan id equals the scanned one.
                // For example, a scan matching the second of three rows sets mSelectedIndex to 1
                // and validates it. A null or empty scan never matches.
                if (scanid != null && scanid.length() > 0) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Parcel item = adapter.getItem(i);
                        if (scanid.equals(item.getScanId())) {
                            matched = true;
                            mSelectedIndex = i;
                            break;
                        }
                    }
                }

                if (matched) {
                    request_validatePickup();

                } else {
                    // No match clears the selection, so a later validation cannot act on a stale
                    // row.
                    mSelectedIndex = -1;

                    AlertDialogBuilder.showErrorMessage(getActivity(), "This scanID is not recognized.");
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only scanner results are handled here. When the scanner leaves no error id, it
            // defaults to OK, so a plain result goes straight to matching.
            if (requestCode == RequestCode.RETRIEVE_SCANNING_RESULTS.getValue()) {
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("result");
                    int errorId = data.getIntExtra("error_id", ResponseError.OK.getErrorId());
                    String errorMessage = data.getStringExtra("error_message");

                    onRetrieveScanningResult(result, errorId, errorMessage);

                } else {
                    // For a cancelled or failed scan, any result text in the returned data is
                    // shown as an error. Without data, nothing is shown.
                    if (data != null) {
                        String result = data.getStringExtra("result");

                        showErrorDialog(result);
                    }
                }
            }
        }
    }
}
