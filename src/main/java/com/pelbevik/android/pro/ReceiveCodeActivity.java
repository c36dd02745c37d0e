/*
 * Shows a code for one mailbox that the user types on a keypad, along with two countdown views,
 * and lets the user confirm delivery or pick-up, ask for a new code, or report a problem. onCreate
 * reads the mailbox id, any code already received, the action type and the input type from the
 * launching intent. onResume wires the buttons, then either shows the held code and starts the
 * countdowns or fetches a code through request_receiveCode. When the small countdown finishes, a
 * fresh code is requested, so the cycle repeats while the screen stays visible. onStop stops both
 * countdowns and cancels pending requests.
 */
package com.pelbevik.android.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevik.android.common.BaseActivity;
import com.pelbevik.android.common.enumeration.ActionType;
import com.pelbevik.android.common.enumeration.InputType;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.widget.CountDownView;
import com.pelbevik.android.pro.manager.SettingsManager;
import com.pelbevik.android.pro.model.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class ReceiveCodeActivity extends BaseActivity implements View.OnClickListener {

	private String mMailboxID;
	/**
	 * A null value means no code is held yet, and onResume will request one instead of starting
	 * the countdowns.
	 */
	private String mCodeReceived;
	private ActionType mActionType;
	private InputType mInputType;

	/**
	 * Starting both subscriptions as empty lets onStop and request_confirmDelivery unsubscribe
	 * before any request has been made.
	 */
	private Subscription mConfirmDeliverySub = Subscriptions.empty();
	/**
	 * Set to true when a request starts, and back to false on its result, on its error, or in
	 * onStop.
	 */
	private AtomicBoolean mIsRequesting = new AtomicBoolean(false);
	private Subscription mReceiveCodeSub = Subscriptions.empty();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_code);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		if ( i != null ) {
			this.mMailboxID = i.getStringExtra("mailboxid");
			this.mCodeReceived = i.getStringExtra("code_received");
			// When an extra is absent, UNDEFINED and UNKNOWN are used, so neither branch of the
			// YES handling fires.
			this.mActionType = ActionType.from(i.getIntExtra("action_type", ActionType.UNDEFINED.getValue()));
			this.mInputType = InputType.fromCode(i.getIntExtra("input_type", InputType.UNKNOWN.getCode()));
		}

		setActionBarTitle(R.string.title_receive_code);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// get views
		Button button_yes = (Button) findViewById(R.id.button_yes);
		Button button_no = (Button) findViewById(R.id.button_no);
		Button button_refresh = (Button) findViewById(R.id.button_refresh);
		button_yes.setOnClickListener(this);
		button_no.setOnClickListener(this);
		button_refresh.setOnClickListener(this);

		CountDownView view_small_countdown = (CountDownView) findViewById(R.id.view_small_countdown);
		CountDownView view_big_countdown = (CountDownView) findViewById(R.id.view_big_countdown);
		// Only the small countdown gets this listener, and onFinish also checks the id, so the big
		// countdown's end never triggers a new request.
		CountDownView.OnCountDownListener countDownListener = new CountDownView.OnCountDownListener() {
			@Override
			public void onWarn(CountDownView v) {
			}

			@Override
			public void onFinish(CountDownView v) {
				// the displayed code has expired: request a new one
				if ( v.getId() == R.id.view_small_countdown ) {
					// Clearing the code before updateView makes the text show the dashed
					// placeholder while the new code is loading.
					mCodeReceived = null;
					updateView();
					request_receiveCode();
				}
			}
		};
		view_small_countdown.setOnCountDownListener(countDownListener);

		// A code passed in the intent or restored from saved state is shown without a network
		// call.
		if ( mCodeReceived != null ) {
			updateView();
			view_small_countdown.start();
			view_big_countdown.start();
		} else {
			request_receiveCode();
		}

		Button button_report_problem = (Button) findViewById(R.id.button_report_problem);
		button_report_problem.setOnClickListener(this);
	}

	private void onYesButtonClicked() {
		// Only the delivery action leads on; for any other action type this method returns with no
		// effect.
		if ( mActionType == ActionType.DELIVERY ) {
			Intent i = new Intent(this, DeliveryFinishActivity.class);
			i.putExtra("mailboxid", mMailboxID);
			i.putExtra("action_type", mActionType.getValue());
			i.putExtra("input_type", mInputType.getCode());

			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TASK together with NEW_TASK makes the finish screen the root of a fresh task,
			// so going back cannot return to this code screen.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getSubtitle() {
		String result = "Type the following code on the keypad.";
		// Only the exact string "-----" clears the subtitle; a null code keeps the instruction
		// text.
		if (mCodeReceived != null && mCodeReceived.equals("-----")) {
			result = "";
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the same keys as the intent extras, so both paths fill the fields in the same way.
		outState.putString("code_received", this.mCodeReceived);
		outState.putString("mailboxid", this.mMailboxID);
		outState.putInt("action_type", this.mActionType.getValue());
		outState.putInt("input_type", this.mInputType.getCode());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onStart and before onResume, so the restored code decides
		// whether onResume shows it or requests a new one.
		if ( savedInstanceState != null ) {
			this.mCodeReceived = savedInstanceState.getString("code_received");
			this.mMailboxID = savedInstanceState.getString("mailboxid");
			this.mActionType = ActionType.from(savedInstanceState.getInt("action_type"));
			this.mInputType    = InputType.fromCode(savedInstanceState.getInt("input_type"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		CountDownView view_small_countdown = (CountDownView) findViewById(R.id.view_small_countdown);
		CountDownView view_big_countdown = (CountDownView) findViewById(R.id.view_big_countdown);
		// Stopping the countdowns keeps the small one's onFinish from starting a request while the
		// screen is stopped.
		view_small_countdown.stop();
		view_big_countdown.stop();

		// 取消正在进行的请求
		if ( mReceiveCodeSub != null ) {
			mReceiveCodeSub.unsubscribe();
		}

		if ( mConfirmDeliverySub != null ) {
			mConfirmDeliverySub.unsubscribe();
		}
		// Reset here because the cancelled requests will never reach the callbacks that would
		// normally clear the flag.
		mIsRequesting.set(false);

		super.onStop();
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if ( resId == R.id.button_yes ) {
			// NOTE: 点击 YES 按钮后，需要判断当前操作是 门接，还是门收，对于不同的操作做不同的事情
			SettingsManager manager = SettingsManager.getDefaultSettingsManager();
			Settings settings = manager.getSettings(this);
			boolean showWeightTemperature = settings.getShowWeightTemperature();
			if ( mActionType == ActionType.DELIVERY ) {
				// With NFC input and the weight/temperature setting on, the user goes straight to
				// the finish screen without calling the delivery API. In every other delivery case
				// the server is asked first, and a success reaches the same screen through
				// onConfirmDeliverySucceed.
				if ( mInputType == InputType.NFC && showWeightTemperature ) {
					onYesButtonClicked();
				} else {
					request_confirmDelivery();
				}
			} else if ( mActionType == ActionType.PICKUP ) {
				onYesButtonClicked();
			}
		}
		// NO and REFRESH act the same way: redraw with the current code, then fetch a replacement.
		if ( resId == R.id.button_no || resId == R.id.button_refresh ) {
			updateView();
			request_receiveCode();
		}
		if ( resId == R.id.button_report_problem ) {
			Intent i = new Intent(this, ReportProblemActivity.class);
			i.putExtra("mailboxid", mMailboxID);
			startActivity(i);
		}
	}

	private void updateView() {
		TextView questionTextView = (TextView) findViewById(R.id.text_question);
		TextView text_mailboxid = (TextView) findViewById(R.id.text_mailboxid);
		TextView text_code_received = (TextView) findViewById(R.id.text_code_received);

		// update text_question
		if ( mActionType == ActionType.DELIVERY ) {
			questionTextView.setText("Delivery was successful ?");
		} else if ( mActionType == ActionType.PICKUP ) {
			questionTextView.setText("Pick-up was successful ?");
		}

		// update mailboxid
		text_mailboxid.setText("Mailbox ID: " + mMailboxID);

		// update code_received
		text_code_received.setText(mCodeReceived != null ? mCodeReceived : "------");
	}

	private void request_receiveCode() {
		// get views
		View layout_code_received_request = findViewById(R.id.layout_code_received_request);
		CountDownView view_small_countdown = (CountDownView) findViewById(R.id.view_small_countdown);
		CountDownView view_big_countdown = (CountDownView) findViewById(R.id.view_big_countdown);

		boolean isOnline = isOnline();
		// When offline, no request is made and the countdowns keep running on the old code.
		if ( !isOnline ) {
			showErrorBadNetworkConnectionDialog();
		} else {
			mIsRequesting.set(true);
			showWaitDialog("Requesting code");

			// The request layout stays visible until onReceiveCodeSucceed hides it; an error
			// leaves it shown.
			layout_code_received_request.setVisibility(View.VISIBLE);
			view_small_countdown.stop();
			view_big_countdown.stop();

			// Request api
			Observable<ReceiveCode> request = Api.getDefaultApi(this).mailbox().receiveCode(mMailboxID);
			// subscribeOn runs the network call on a new thread, and observeOn delivers the
			// callbacks on the main thread, so they can update views.
			Observable<ReceiveCode> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
			// Replaces the previous subscription, so only the latest code request can be cancelled
			// by onStop or by the delivery confirmation.
			mReceiveCodeSub = observable.subscribe(new Observer<ReceiveCode>() {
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
				public void onNext(ReceiveCode result) {
					mIsRequesting.set(false);
					closeWaitDialog();
					onReceiveCodeSucceed(result);
				}
			});
		}

	}

	/**
	 * The countdowns are stopped first, even when offline, so the screen does not fetch a new code
	 * while the delivery is being confirmed.
	 */
	private void request_confirmDelivery() {
		// get views
		CountDownView view_small_countdown = (CountDownView) findViewById(R.id.view_small_countdown);
		CountDownView view_big_countdown = (CountDownView) findViewById(R.id.view_big_countdown);
		view_small_countdown.stop();
		view_big_countdown.stop();


		boolean isOnline = isOnline();
		if ( !isOnline ) {
			showErrorBadNetworkConnectionDialog();
		} else {
			// 取消正在进行的请求
			if ( mReceiveCodeSub != null ) {
				mReceiveCodeSub.unsubscribe();
			}

			mIsRequesting.set(true);
			showWaitDialog("Finishing delivery");

			// Request api
			Observable<IntegerResponse> request = Api.getDefaultApi(this).mailbox().delivery(mMailboxID);
			Observable<IntegerResponse> observable = request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread());
			mConfirmDeliverySub = observable.subscribe(new Observer<IntegerResponse>() {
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
				public void onNext(IntegerResponse result) {
					mIsRequesting.set(false);
					closeWaitDialog();
					// On success, control goes through onConfirmDeliverySucceed to the same
					// navigation as the NFC path.
					onConfirmDeliverySucceed(result.response.result);
				}
			});
		}

	}

	private void onReceiveCodeSucceed(ReceiveCode result) {
		// get views
		View layout_code_received_request = findViewById(R.id.layout_code_received_request);
		CountDownView view_small_countdown = (CountDownView) findViewById(R.id.view_small_countdown);
		CountDownView view_big_countdown = (CountDownView) findViewById(R.id.view_big_countdown);

		layout_code_received_request.setVisibility(View.GONE);

		// The code is read from the nested response.result object of the ReceiveCode model.
		mCodeReceived = result.response.result.code;
		updateView();
		// Restarting the countdowns for the new code re-arms the small countdown's onFinish, which
		// will request the next code.
		view_small_countdown.start();
		view_big_countdown.start();
	}

	private void onConfirmDeliverySucceed(Integer result) {
		onYesButtonClicked();
	}

}
