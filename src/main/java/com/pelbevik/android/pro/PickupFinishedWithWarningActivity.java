/*
 * Warns that a pickup is ending with parcels that were never validated, and lets the courier
 * declare them missing. The activity copies the mailbox id, the flag and the parcel list from its
 * intent into a fragment's arguments. The fragment counts the parcels whose _isProcessing flag is
 * false and shows that number. Finish opens a confirmation dialog, and confirming sends those
 * parcels' scan ids to the forget-pickup call. On success it opens the success screen in a fresh
 * task.
 */
package com.pelbevik.android.pro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.BaseFragment;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.Parcel;
import com.pelbevik.android.common.rx.FlatMapFunc;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class PickupFinishedWithWarningActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_finished_with_warning);

        // Only on first creation, so a recreated activity keeps the fragment the fragment manager
        // restored instead of adding a second one.
        if (savedInstanceState == null) {
            // Create fragment and pass it the arguments from the intent
            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();
            Intent i = getIntent();
            // Without an intent the arguments stay empty, and the fragment keeps its defaults: a
            // null id, false and a null list.
            if (i != null) {
                args.putString("mailboxid", i.getStringExtra("mailboxid"));
                args.putBoolean("IS_CENTRAL_DELIVERY_POINT", i.getBooleanExtra("IS_CENTRAL_DELIVERY_POINT", false));
                args.putParcelableArrayList("parcel_list", i.getParcelableArrayListExtra("parcel_list"));
            }
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragment_pickup_finished_with_warning")
                    .commit();
        }
    }

    /**
     * Reads its values in onViewCreated and wires its two buttons in onResume, detaching them in
     * onPause. It sends a single request, and only after the dialog is confirmed.
     */
    public static class PlaceholderFragment extends BaseFragment implements View.OnClickListener {
        private String mMailboxid = null;
        private boolean mIsCentralDeliveryPoint = false;
        private ArrayList<Parcel> mParcels = null;

        /**
         * Set before the request subscribes and cleared in onNext, onError and onStop. While it is
         * set, a repeated confirmation sends nothing.
         */
        private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
        private Subscription mSubscription = Subscriptions.empty();

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pickup_finished_with_warning, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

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
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);

            // Runs after onViewCreated, so the saved id and flag override the argument values. The
            // list still comes only from the arguments.
            if (savedInstanceState != null) {
                mMailboxid = savedInstanceState.getString("mailboxid");
                mIsCentralDeliveryPoint = savedInstanceState.getBoolean("IS_CENTRAL_DELIVERY_POINT");
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            final Button button_back = (Button) getView().findViewById(R.id.button_back);
            final Button button_finish = (Button) getView().findViewById(R.id.button_finish);

            final TextView text_number = (TextView) getView().findViewById(R.id.text_number);
            final TextView text_warning = (TextView) getView().findViewById(R.id.text_warning);

            // Counts only parcels not marked as processing. For example, three parcels with one
            // validated gives 2, the plural wording and a button reading "Declare (2)". Only a
            // count of exactly 1 uses the singular, so 0 shows the plural.
            int count = 0;
            for (Parcel parcel : mParcels) {
                if (!parcel._isProcessing) {
                    count++;
                }
            }
            text_number.setText("" + count);
            if (count == 1) {
                text_warning.setText("package\nis missing");

            } else {
                text_warning.setText("packages\nare missing");
            }

            button_back.setOnClickListener(this);
            button_finish.setOnClickListener(this);
            button_finish.setText(String.format("Declare (%d)", count));
        }

        @Override
        public void onPause() {
            super.onPause();

            // Detaches the listeners so no click is handled while the fragment is paused. onResume
            // attaches them again.
            final Button button_back = (Button) getView().findViewById(R.id.button_back);
            final Button button_finish = (Button) getView().findViewById(R.id.button_finish);

            button_back.setOnClickListener(null);
            button_finish.setOnClickListener(null);
        }

        @Override
        public void onStop() {
            // Cancels a pending request so its callbacks cannot start an activity after the
            // fragment stops. Clearing the flag allows a new request later.
            mSubscription.unsubscribe();
            mIsRequesting.set(false);

            super.onStop();
        }

        @Override
        public void onClick(View v) {
            final int resId = v.getId();

            if (resId == R.id.button_back) {
                getActivity().finish();
            }

            // Finish does not send anything itself. It only opens the confirmation dialog, whose
            // positive button calls request_forgetPickup.
            if (resId == R.id.button_finish) {
                showAlertDialog();
            }
        }

        /**
         * Offline, an error dialog is shown. With a request in flight, nothing happens. It
         * collects the scan ids using the same filter as the count in onResume, so the ids sent
         * match the number shown.
         */
        private void request_forgetPickup() {
            final boolean isOnline = isOnline();

            if (!isOnline) {
                showErrorBadNetworkConnectionDialog();

            } else if (!mIsRequesting.get()) {
                mIsRequesting.set(true);
                showWaitDialog("Finishing pickup");

                final Context context = getActivity();

                ArrayList<String> temp = new ArrayList<>();
                for (Parcel parcel : mParcels) {
                    if (!parcel._isProcessing) {
                        temp.add(parcel.getScanId());
                    }
                }
                // The collected ids are copied into an array for TextUtils.join.
                String[] scanids = new String[temp.size()];
                for (int i = 0, count = scanids.length; i < count; i++) {
                    scanids[i] = temp.get(i);
                }

                // The ids are joined with "|", so two ids A and B are sent as "A|B".
                String s = TextUtils.join("|", scanids);
                Observable<Integer> request = Api.getDefaultApi(context).mailbox().forgetPickup(mMailboxid, s)
                        .flatMap(FlatMapFunc.RESPONSE_TO_JSON)
                        .flatMap(FlatMapFunc.getTypedResponse(Integer.class));
                Observable<Integer> observable = request
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread());
                // The result value is not used. Any successful emission is treated as a finished
                // pickup.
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

                        onForgetPickupSucceed();
                    }
                });
            }
        }

        private void showAlertDialog() {
            // Only the positive button starts the request. The negative callback does nothing of
            // its own.
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title("Declare missing packages")
                    .content("Be careful, this action cannot be canceled once done.\nOwners shall be alerted.")
                    .positiveText("Confirm")
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The dialog is dismissed before the request starts, and the wait
                            // dialog shown by request_forgetPickup then takes its place.
                            dialog.dismiss();

                            request_forgetPickup();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                        }
                    })
                    .build();
            dialog.show();
        }

        private void onForgetPickupSucceed() {
            Intent intent = new Intent(getActivity(), PickupFinishedWIthSuccessActivity.class);
            // CLEAR_TASK together with NEW_TASK starts the success screen in a fresh task, so the
            // list and warning screens are gone and Back cannot return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
