/*
 * Bound Android service that finds one mailbox box by Bluetooth LE scan, connects over GATT and
 * runs box commands one at a time through a single characteristic. Commands wait in a FIFO queue;
 * the head is written to the characteristic, the box notifies, the service reads the value back,
 * and onCharacteristicRead removes the head and queues the follow-up. These chains fetch logs into
 * the local store one after another, or write server-supplied tag authorizations with a hash
 * checkpoint every 20 tags. The order is: scan finds the device, connect, discover services, the
 * notification descriptor write sets the characteristic, then the queue drains. Mailbox id, device
 * map, queue and sync counters are shared state across scan, GATT and REST callbacks.
 */
package com.pelbevik.android.common.bluetooth.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevik.android.common.bluetooth.ILeBoxBinder;
import com.pelbevik.android.common.bluetooth.ILeBoxService;
import com.pelbevik.android.common.bluetooth.LeBoxEvent;
import com.pelbevik.android.common.bluetooth.LeBoxManager;
import com.pelbevik.android.common.bluetooth.LeBoxUtil;
import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.command.IBoxCommand;
import com.pelbevik.android.common.box.command.IBoxCommandFactory;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.box.command.factory.BleBoxCommandFactory;
import com.pelbevik.android.common.box.parser.BleResultParser;
import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.log.LogValueStore;
import com.pelbevik.android.common.log.PelbeVikLogDecoder;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.body.MailboxTagsHashBody;
import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;
import com.pelbevik.android.common.rest.response.IntegerResponse;
import com.pelbevik.android.common.rest.response.StringResponse;
import com.pelbevik.android.common.rest.response.TagUpdateResponse;
import com.pelbevik.android.common.util.ByteUtil;
import com.pelbevik.proto.LogProtos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Implements LeScanCallback so that the service itself is passed to startLeScan and stopLeScan.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OwnerLeBoxService extends Service implements ILeBoxService, BluetoothAdapter.LeScanCallback {

	/**
	 * Milliseconds a written command may wait for its reply before throwExecutionFailed("TIMEOUT")
	 * runs.
	 */
	private static int COMMAND_TIMEOUT_DELAY = 850;
	/**
	 * A command is written at most MAX_RETRY + 1 times: retry goes 0 to 1 to 2 on the first two
	 * failures, and the third failure abandons it.
	 */
	private static int MAX_RETRY = 2;
	/**
	 * Minimum milliseconds between the end of one sync and the start of the next; see shouldSync.
	 */
	private static int SYNC_INTERVAL = 60000;

	/**
	 * Used whenever a scan duration of 0 is given.
	 */
	private static int SCAN_DURATION_DEFAULT = 5000;

	private BluetoothAdapter mBleAdapter;
	private BluetoothGatt mBleGatt;
	private BluetoothGattCharacteristic mBleGattCharacteristic;

	/**
	 * Maps a mailbox id to the device seen in a scan; onLeScan only ever stores mMailboxId, and a
	 * disconnect empties it so the next command triggers a new scan.
	 */
	private HashMap<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
	/**
	 * Command queue; only index 0 is written, answered, retried or abandoned, so at most one
	 * command is in flight.
	 */
	private CopyOnWriteArrayList<Execution> mExecutions = new CopyOnWriteArrayList<Execution>();
	private Subscription mTimeoutSub = Subscriptions.empty();

	/**
	 * Set by startSyncing so that onLeScan resumes the sync once a scan finds the box.
	 */
	private boolean mNeedsSync = false;
	private SyncResult mCurrentSyncResult = new SyncResult();
	/**
	 * Box hash per mailbox that still has to be posted to the server; a successful post removes
	 * the entry.
	 */
	private HashMap<String, String> mTagHashes = new HashMap<String, String>();
	/**
	 * Tags still to write; the head is the one being sent and is removed when its reply arrives.
	 */
	private List<TagAuthorization> mTagAuthorizations = new ArrayList<TagAuthorization>();
	/**
	 * Size of the list when it was filled, used as the denominator of the progress percentage.
	 */
	private int mTagAuthSize = 0;
	/**
	 * Successful tag writes in the current batch; each multiple of 20 triggers a hash checkpoint.
	 */
	private int mNumberOfTagAuthUpdated = 0;

	private int mScanDuration = SCAN_DURATION_DEFAULT;
	private boolean mIsScanning;
	private Subscription mScanningSub = Subscriptions.empty();

	private String mMailboxId;
	/**
	 * Id of the log last requested by id; null means unknown, so getLogById asks the server first.
	 */
	private Integer mLastLogId = null;
	/**
	 * Index used by the GET_LOG chain, which is used when the box rejects fetching by id.
	 */
	private short mLogIndex = 0;

	/**
	 * Only LOCAL is looked up by getLastInsertedId; any other value yields null.
	 */
	private enum Destination {
		LOCAL, REMOTE
	}

	public enum SyncState {
		WAITING, TAG_UPDATES_RUNNING, FINISHED
	}

	/**
	 * isRunning marks a command already written and awaiting its reply, so executeNext will not
	 * write it again unless forced; retry counts failed attempts.
	 */
	private class Execution {
		public IBoxCommand command;
		public boolean isRunning;
		public int priority;
		public int retry;
	}

	/**
	 * A fresh result is WAITING with both times 0, so it is not running and shouldSync sees the
	 * whole current time as elapsed since the last finish.
	 */
	private class SyncResult {
		public long startTime = 0L;
		public long finishTime = 0L;
		public SyncState state = SyncState.WAITING;

		public SyncResult() {}

		public void start() {
			state = SyncState.TAG_UPDATES_RUNNING;
			startTime = System.currentTimeMillis();
		}

		public void finish() {
			state = SyncState.FINISHED;
			finishTime = System.currentTimeMillis();
		}

		public boolean isRunning() {
			return (startTime > 0) && (state != SyncState.FINISHED);
		}

		public boolean isFinished() {
			return finishTime > 0;
		}

		public long duration() {
			return finishTime - startTime;
		}
	}

	//////////////////
	// Service Part
	/////////////////

	public class DefaultBinder extends Binder implements ILeBoxBinder {
		/**
		 * Returns the outer service, so in-process clients that bind call its methods directly.
		 */
		@Override
		public ILeBoxService getService() {
			return OwnerLeBoxService.this;
		}
	}

	private ILeBoxBinder mBinder = new DefaultBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// State is cleared and the connection closed before the log submit service starts; clear
		// does not reset mMailboxId, which the submit uses.
		destroyGatt();
		startLogSubmitService();
		super.onDestroy();
	}

	/**
	 * Resets timers, queue, devices, tag progress and sync state; keeps mMailboxId, mTagHashes,
	 * the GATT connection and the scan duration.
	 */
	public void clear() {
		if (mTimeoutSub != null)
			mTimeoutSub.unsubscribe();
		if (mScanningSub != null)
			mScanningSub.unsubscribe();
		if (mDevices != null)
			mDevices.clear();
		if (mExecutions != null)
			mExecutions.clear();
		if (mTagAuthorizations != null)
			mTagAuthorizations.clear();
		mTagAuthSize = 0;
		mNumberOfTagAuthUpdated = 0;

		mNeedsSync = false;
		mIsScanning = false;
		mLastLogId = null;
		mLogIndex = (short) 0;
		mCurrentSyncResult = new SyncResult();
	}

	/**
	 * Clears state, then releases the GATT connection and forgets the characteristic so
	 * executeNext will reconnect.
	 */
	private void destroyGatt() {
		clear();

		if (mBleGatt != null) {
			mBleGatt.close();
		}
		mBleGatt = null;
		mBleGattCharacteristic = null;
	}

	//////////////////
	// Accessor
	/////////////////

	private LeBoxManager getLeBoxManager() {
		// Event sink for every BOX_* notification this service sends.
		return LeBoxManager.getInstanceForApplication(getApplicationContext());
	}

	private BluetoothManager getBluetoothManager() {
		return (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
	}

	/**
	 * Fetched once and cached for the life of the service.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		if (mBleAdapter == null) {
			mBleAdapter = getBluetoothManager().getAdapter();
		}
		return mBleAdapter;
	}

	/**
	 * Switching to a different mailbox wipes everything tied to the previous one; the first id or
	 * the same id keeps the state.
	 */
	public void setMailboxId(String value) {
		if ((mMailboxId != null) && (!value.equals(mMailboxId))) {
			// A new mailbox? We clear the service
			clear();
		}
		mMailboxId = value;
	}

	/**
	 * Does nothing while a scan runs. If the target device is already known it does not scan; when
	 * the GATT link is up it announces BOX_CONNECTED and resumes log fetching, otherwise nothing
	 * happens. Otherwise it starts an LE scan and a timer that stops it after the duration, unless
	 * onLeScan stops it sooner.
	 */
	public void startScanning(int duration) {
		if (!mIsScanning) {
			mScanDuration = (duration == 0) ? SCAN_DURATION_DEFAULT : duration;
			BluetoothDevice device = getDevice(mMailboxId);

			if (device == null) {

				boolean scanStarted = getBluetoothAdapter().startLeScan(this);

				if (scanStarted) {
					mIsScanning = true;
					getLeBoxManager().post(LeBoxEvent.Type.BOX_START_SCANNING, null, null);

					// A new map, so devices from an earlier scan are forgotten.
					mDevices = new HashMap<String, BluetoothDevice>();
					mScanningSub = delay(mScanDuration).subscribe(new Action1<Long>() {
							@Override
							public void call(Long aLong) {
								stopScanning();
							}
						});
				}
			} else {
				// Check if we're not already connected
				final String device_mailboxId = LeBoxUtil.mailboxIdFrom(device);
				final boolean isConnected = isDeviceConnected(device_mailboxId);
				if (isConnected) {
					getLeBoxManager().post(LeBoxEvent.Type.BOX_CONNECTED, device_mailboxId, null);
					// With a null id this first asks the server for the last inserted log id.
					getLogById(mLastLogId);
				}
			}
		}
	}

	@Override
	public boolean isDeviceConnected(final String mailboxId) {
		boolean result = false;
		// Check if we're not already connected
		final BluetoothDevice device = getDevice(mailboxId);
		if ((device != null)
			&& (getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)) {
			result = true;
		}
		return result;
	}

	/**
	 * Passing true re-posts every hash still pending; false does nothing.
	 */
	public void setInternetAccess(boolean value) {
		if (value) {
			Set<String> mailboxIds = mTagHashes.keySet();
			Iterator<String> iterator = mailboxIds.iterator();
			while (iterator.hasNext()) {
				final String mailboxId = iterator.next();
				final String tagHash = mTagHashes.get(mailboxId);
				request_post_hash(mailboxId, tagHash);
			}
		}
	}

	/**
	 * True only when no sync runs and at least 60000 ms passed since the last finish. Example:
	 * finished at 100000, called at 130000, interval 30000, so false and mNeedsSync is cleared.
	 */
	private boolean shouldSync() {
		boolean result = false;
		if (!isSyncing()) {
			long interval = System.currentTimeMillis();
			interval -= mCurrentSyncResult.finishTime;
			if (interval >= SYNC_INTERVAL) {
				result = true;
			}
		}

		// Don't need any sync if we should not sync anymore
		if (!result) {
			mNeedsSync = false;
		}

		return result;
	}

	/**
	 * This send requests to the server to get updated tags if
	 * they exist
	 */
	public void startSyncing() {
		if (mMailboxId != null) {
			// Set before the device lookup so a scan started below can resume the sync in
			// onLeScan.
			mNeedsSync = true;
			BluetoothDevice device = getDevice(mMailboxId);
			if (device != null) {
				// Do we really need?
				if (shouldSync()) {
					mCurrentSyncResult = new SyncResult();
					mCurrentSyncResult.start();

					getLeBoxManager().post(LeBoxEvent.Type.BOX_START_SYNCING, mMailboxId, null);

					// The server callback fills the tag list and starts writing, or ends the sync
					// when there is nothing to write.
					request_mailbox_update_tags(mMailboxId);
				} else {
					mNeedsSync = false;
					// We don't need sync, so we check for logs right now
					getLogById(mLastLogId);
				}
			} else {
				// We try to reach the box then
				startScanning(mScanDuration);
			}
		}
	}

	private void endSyncing(boolean succeed) {
		// In every case the sync result is finished, the end is announced and log fetching
		// restarts. On success the stored hash is posted.
		mCurrentSyncResult.finish();
		if (succeed) {
			String tagHash = mTagHashes.get(mMailboxId);
			if (tagHash != null) {
				request_post_hash(mMailboxId, tagHash);
			}
		}
		getLeBoxManager().post(LeBoxEvent.Type.BOX_END_SYNCING, mMailboxId, null);
		// Now, we try to get logs

		// If the box is connected, we relaunch the execution of the mailbox (log fetching)
		getLogById(mLastLogId);
	}

	public boolean isSyncing() {
		boolean result = mCurrentSyncResult.isRunning();
		return result;
	}

	@Override
	public boolean isScanning() {
		boolean result = mIsScanning;
		return result;
	}

	/**
	 * A null id yields null without touching the map.
	 */
	private BluetoothDevice getDevice(String mailboxId) {
		if (mDevices == null) {
			mDevices = new HashMap<String, BluetoothDevice>();
		}
		BluetoothDevice result = null;

		if (mailboxId != null) {
			result = mDevices.get(mailboxId);
		}
		return result;
	}

	/**
	 * Cancels the stop timer, then reports the outcome: BOX_NOT_FOUND if the target was not seen,
	 * BOX_STOP_SCANNING if no mailbox id is set; a found target is announced by onLeScan instead.
	 */
	public void stopScanning() {
		if (mIsScanning) {
			if (mScanningSub != null)
				mScanningSub.unsubscribe();
			mIsScanning = false;
			getBluetoothAdapter().stopLeScan(this);

			BluetoothDevice device = getDevice(mMailboxId);
			if (mMailboxId != null) {
				if (device == null) {
					getLeBoxManager().post(LeBoxEvent.Type.BOX_NOT_FOUND, mMailboxId, null);
				}
			} else {
				getLeBoxManager().post(LeBoxEvent.Type.BOX_STOP_SCANNING, null, null);
			}
		}
	}

	//////////////////
	// Connection Part
	/////////////////

	public void connect(BluetoothDevice device) {
		// Only one connection at a time; false requests a direct connection, and events arrive in
		// mGattCallback.
		if ((mBleGatt == null) && (device != null)) {
			mBleGatt = device.connectGatt(this, false, mGattCallback);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Comparing with mBleGatt ignores events from a connection that was already dropped.
			if ((newState == BluetoothGatt.STATE_CONNECTED) && (gatt == mBleGatt)) {
				BluetoothDevice device = gatt.getDevice();
				if (device != null) {
					String mailboxId = LeBoxUtil.mailboxIdFrom(device);
					if (mailboxId != null) {
						mBleGatt.discoverServices();
					}
				}
			}
			// On disconnect the map is emptied so startScanning below really scans, and pending
			// logs are handed to the submit service.
			if ((newState == BluetoothGatt.STATE_DISCONNECTED) && (gatt == mBleGatt)) {
				gatt.close();
				mBleGatt = null;
				mBleGattCharacteristic = null;
				if (mDevices != null) {
					mDevices.clear();
				}
				BluetoothDevice device = gatt.getDevice();
				if (device != null) {
					String mailboxId = LeBoxUtil.mailboxIdFrom(device);
					if (mailboxId != null) {
						getLeBoxManager().post(LeBoxEvent.Type.BOX_DISCONNECTED, mailboxId, null);
					}
				}
				startScanning(mScanDuration);

				// to submit last logs
				startLogSubmitService();
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(PelbeVikConf.BLE.SERVICE_UUID);
			// A box without the expected service or characteristic is closed here, and mBleGatt is
			// cleared so that connect can open another connection.
			if (service == null) {
				gatt.close();
				mBleGatt = null;
			} else {
				final BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(PelbeVikConf.BLE.CHARACTERISTIC_UUID);
				if (characteristic == null) {
					gatt.close();
					mBleGatt = null;
				} else {
					// Enabling notifications needs the local flag plus a write of the descriptor;
					// the queue starts only after that write is reported in onDescriptorWrite.
					getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// This code enables notification
							gatt.setCharacteristicNotification(characteristic, true);
							BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(PelbeVikConf.BLE.DESCRIPTOR_UUID);

							if (descriptor != null) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								gatt.writeDescriptor(descriptor);
							}
						}
					});
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// This notifies us that the characteristic value has changed
			// We just read again to have characteristic value.
			gatt.readCharacteristic(characteristic);
		}

		// The status is not checked; storing the characteristic is what lets executeNext write
		// commands.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// We start to send our tasks
			mBleGattCharacteristic = descriptor.getCharacteristic();

			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					executeNext(false);
				}
			});
		}

		// Reply to the head command. The timeout is cancelled first so a late timer does not retry
		// a command that was answered; a failed read counts as a failed attempt.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mTimeoutSub != null) {
				mTimeoutSub.unsubscribe();
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				throwExecutionFailed("BAD COMMUNICATION");
			} else {
				Execution cur_exec = null;

				if (mExecutions.size() > 0) {
					cur_exec = mExecutions.get(0);
				}

				if (cur_exec != null) {
					// Removed before handling so the follow-up command queued below becomes the
					// new head.
					mExecutions.remove(cur_exec);

					BleResultParser parser = new BleResultParser();
					byte[] bytes = characteristic.getValue();

					BoxErrorCode errorCode = parser.errorCode(bytes);

					// Whatever the result, log fetching resumes at the id after the one stored by
					// openBox.
					if (cur_exec.command.getType() == Type.OPEN_BOX) {
						if (errorCode == BoxErrorCode.OK) {
							getLeBoxManager()
								.post(LeBoxEvent.Type.BOX_COMMAND_SUCCEED, mMailboxId, Type.OPEN_BOX);
						}

						getLogById(mLastLogId + 1);
					} else if (cur_exec.command.getType() == Type.GET_LOG_BY_ID) {
						if (errorCode == BoxErrorCode.OK) {
							ByteBuffer buf = ByteBuffer.wrap(bytes);
							byte[] data = buf.array();

							// Update lastLogId
							if (mLastLogId == null) {
								// Adopts the id decoded from this log when no id is known yet.
								LogProtos.PelbeVikLog protobuf = decodeLog(bytes);
								if (protobuf != null) {
									mLastLogId = protobuf.getId();
								}
							}

							insertLog(data);
							// Keeps the index in step so the GET_LOG fallback continues from the
							// right place.
							mLogIndex++;

							getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Chains to the next id 100 ms later; example: log 41 stored,
									// 42 requested. The chain ends only when the box answers with
									// an error.
									getLogById(mLastLogId + 1);
								}
							}, 100);

						} else {
							// Error
							if (errorCode == BoxErrorCode.COMMAND_NOT_FOUND) {
								getMainHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										getLog((short) 0);
									}
								}, 100);
							} else if (errorCode == BoxErrorCode.NOT_FOUND) {
								// we launch LogSubmitService to post logs to server
								startLogSubmitService();
							}
						}
					} else if (cur_exec.command.getType() == Type.GET_LOG) {
						if (errorCode == BoxErrorCode.OK) {
							ByteBuffer buf = ByteBuffer.wrap(bytes);
							byte[] data = buf.array();

							insertLog(data);
							getMainHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Next index after the one just stored; example: index 3
									// stored, index 4 requested.
									short i = (short) (mLogIndex + 1);
									getLog(i);
								}
							}, 100);
						} else {
							// Error
							if (errorCode == BoxErrorCode.NOT_FOUND) {
								// we launch LogSubmitService to post logs to server
								startLogSubmitService();
							}
						}
					} else if ((cur_exec.command.getType() == Type.CLEAR_DATABASE)
							|| (cur_exec.command.getType() == Type.SET_AUTHORIZATION_TAG)) {
						// Do we still have tag to update?
						if (hasTagUpdates()) {
							// We delete the tag that was being sent
							mTagAuthorizations.remove(0);
						}

						if (errorCode == BoxErrorCode.OK) {
							// Example: 50 tags with 10 left gives (40 / 50) * 100 = 80 percent.
							float p = ((mTagAuthSize - mTagAuthorizations.size()) / (float) mTagAuthSize) * 100f;
							getLeBoxManager().post(LeBoxEvent.Type.BOX_PROGRESS_SYNCING, mMailboxId, null, "progress",
									new Integer(Math.round(p)));
							mNumberOfTagAuthUpdated++;

							// Is there any more to update?
							if (hasTagUpdates()) {
								// Every 20th successful write reads the box hash instead of the
								// next tag; the hash post callback then resumes updateTag.
								if ((mNumberOfTagAuthUpdated % 20) == 0) {
									getMainHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											retrieveHash();
										}
									}, 100);
								} else {
									getMainHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											updateTag();
										}
									}, 100);
								}

							} else {
								// All tags written, so a final hash read ends the sync in the
								// RETRIEVE_HASH branch.
								getMainHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										retrieveHash();
									}
								}, 100);
							}
						} else {
							// Remaining tags stay in the list; endSyncing also restarts log
							// fetching.
							endSyncing(false);
						}
					} else if (cur_exec.command.getType() == Type.RETRIEVE_HASH) {
						if (errorCode == BoxErrorCode.OK) {
							// Null when the reply is too short, in which case nothing is stored or
							// posted.
							String tagHash = decodeHash(bytes);
							if (tagHash != null) {
								mTagHashes.put(mMailboxId, tagHash);
							}
							// A count that is a multiple of 20 with tags still to send marks a
							// checkpoint: the hash is posted and the post callback continues the tag
							// updates. Otherwise the last tag was sent, so the sync ends.
							if (((mNumberOfTagAuthUpdated % 20) == 0) && hasTagUpdates()) {
								if (tagHash != null) {
									request_post_hash(mMailboxId, tagHash);
								}
							} else {
								endSyncing(true);
							}
						} else {
							endSyncing(false);
						}
					}
				}
			}
		}
	};

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		final String mailboxid = LeBoxUtil.mailboxIdFrom(device);

		if (mailboxid != null) {

			if (mDevices == null) {
				mDevices = new HashMap<String, BluetoothDevice>();
			}

			if ((mailboxid.equals(mMailboxId)) && (!mDevices.containsKey(mMailboxId))) {
				mDevices.put(mMailboxId, device);

				stopScanning();

				getLeBoxManager().post(LeBoxEvent.Type.BOX_CONNECTED, mMailboxId, null);

				if (mNeedsSync) {
					startSyncing();
				} else {
					getLogById(mLastLogId);
				}
			}
		}
	}

	/**
	 * Opens and closes the local store on each call; null when the store is not open.
	 */
	private Integer getLastInsertedId(String mailboxId, Destination dest) {
		Integer result = null;
		if (dest == Destination.LOCAL) {
			LogValueStore store = LogValueStore.getDefaultStore(this);
			if (store.isOpened()) {
				result = store.lastInsertedId(mailboxId);
			}
			store.close();
		}
		return result;
	}

	/**
	 * Appends with priority 100, which nothing here reads; if another command is in flight,
	 * executeNext leaves this one queued.
	 */
	private void add(IBoxCommand cmd) {
		Execution exec = new Execution();
		exec.command = cmd;
		exec.isRunning = false;
		exec.retry = 0;
		exec.priority = 100;

		mExecutions.add(exec);

		executeNext(false);
	}

	/**
	 * Without a characteristic it connects or scans and leaves the queue for onDescriptorWrite to
	 * drain. force is used by retries to rewrite a head already marked running.
	 */
	private void executeNext(boolean force) {
		if (mBleGattCharacteristic == null) {
			if (mMailboxId != null) {
				BluetoothDevice device = getDevice(mMailboxId);

				if (device != null) {
					connect(device);
				} else {
					startScanning(mScanDuration);
				}
			}
		} else {
			Execution execution = null;

			if (mExecutions.size() > 0) {
				execution = mExecutions.get(0);
			}

			if ((execution != null) && force) {
				execution.isRunning = false;
			}

			if ((execution != null) && (!execution.isRunning)) {
				execution.isRunning = true;

				byte[] data = execution.command.getPayload();
				mBleGattCharacteristic.setValue(data);
				// The reply comes back as a notification, which onCharacteristicChanged turns into
				// a read, ending in onCharacteristicRead.
				mBleGatt.writeCharacteristic(mBleGattCharacteristic);

				// The timeout is armed whether or not the write was accepted, so a refused write is
				// retried like an unanswered one.
				mTimeoutSub = delay(COMMAND_TIMEOUT_DELAY).subscribe(new Action1<Long>() {

						@Override
						public void call(Long aLong) {
							throwExecutionFailed("TIMEOUT");
						}
					});
			}
		}
	}

	/**
	 * Acts on the head only. An abandoned command ends a running sync as failed; otherwise the
	 * next queued command is written.
	 */
	private void throwExecutionFailed(String reason) {
		Execution cur_exec = null;
		if (mExecutions.size() > 0) {
			cur_exec = mExecutions.get(0);
		}

		if (cur_exec != null) {
			Type commandType = cur_exec.command.getType();
			Timber.e("BoxCommand %s %s", reason, cur_exec.command.getType().name());
			if (cur_exec.retry >= MAX_RETRY) {
				// Too many retry :-(
				mExecutions.remove(cur_exec);
				Timber.e("BoxCommand ABANDONED %s", cur_exec.command.getType().name());

				getLeBoxManager().post(LeBoxEvent.Type.BOX_COMMAND_FAILED, mMailboxId, commandType);

				if (isSyncing()) {
					endSyncing(false);
				} else {
					executeNext(false);
				}
			} else {
				cur_exec.retry++;
				executeNext(true);
			}
		}
	}

	public void openBox(ReceiveCode value) {
		IBoxCommandFactory factory = new BleBoxCommandFactory();
		IBoxCommand cmd = factory.openBox(value);

		// Stored so the log fetch after the open continues from the id following the server's last
		// log.
		mLastLogId = value.response.result.last_log_id;
		add(cmd);
	}

	public void getStatus() {
		IBoxCommandFactory factory = new BleBoxCommandFactory();
		IBoxCommand cmd = factory.getStatus();
		add(cmd);
	}

	/**
	 * Sends the head tag only; the reply handler removes it and sends the next.
	 */
	private void updateTag() {
		if ((mTagAuthorizations != null) && (mTagAuthorizations.size() != 0)) {
			TagAuthorization item = mTagAuthorizations.get(0);
			IBoxCommandFactory factory = new BleBoxCommandFactory();
			IBoxCommand cmd = factory.setTagAuthorization(item);
			add(cmd);
		}
	}

	public void retrieveHash() {
		IBoxCommandFactory factory = new BleBoxCommandFactory();
		IBoxCommand cmd = factory.retrieveHash();
		add(cmd);
	}

	/**
	 * A null id defers to the server lookup, whose callbacks call back with last id + 1; otherwise
	 * the id is stored so the reply handler can request the next one.
	 */
	public void getLogById(Integer value) {
		if (value == null) {
			// we have to get the latest log Id first, from the server or else
			// from the local database
			request_lastInsertedLogId();
		} else {
			mLastLogId = value;

			IBoxCommandFactory factory = new BleBoxCommandFactory();
			IBoxCommand cmd = factory.getLogById(mLastLogId);
			add(cmd);
		}
	}

	public void getLog(short value) {
		// Stored so the GET_LOG reply handler requests the following index.
		mLogIndex = value;

		IBoxCommandFactory factory = new BleBoxCommandFactory();
		IBoxCommand cmd = factory.getLog(mLogIndex);
		add(cmd);
	}

	private boolean hasTagUpdates() {
		boolean result = false;
		if ((mTagAuthorizations != null) && (mTagAuthorizations.size() > 0)) {
			result = true;
		}
		return result;
	}

	private LogProtos.PelbeVikLog decodeLog(byte[] data) {
		if ((data == null) || (data.length < 1)) {
			return null;
		}
		// The first byte is an unsigned length prefix, then the protobuf and two status bytes. For
		// example, data [5, a, b, c, s, s] decodes the 3 bytes a, b, c. A prefix longer than the rest of the
		// data, or bytes that are not a valid protobuf, gives null.
		ByteBuffer resp = ByteBuffer.wrap(data);
		int length = resp.get() & 0xFF;
		if (length > resp.remaining()) {
			return null;
		}
		ByteBuffer tmp = ByteBuffer.allocate(length - 2);
		tmp.put(resp.array(), 1, length - 2);

		byte[] bytes = tmp.array();

		LogProtos.PelbeVikLog protobuf = null;
		try {
			// Bytes that are not a valid log give null rather than an exception.
			protobuf = PelbeVikLogDecoder.decode(bytes, true);
		} catch (InvalidProtocolBufferException e) {}
		return protobuf;
	}

	/**
	 * Posted to the main looper; mMailboxId is read when the runnable runs, not when it is posted.
	 */
	private void startLogSubmitService() {
		final OwnerLeBoxService owner = this;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				String source = Communication.BLE.getLabel();
				Intent service = LogSubmitService.prepare(owner, mMailboxId, source, null);
				startService(service);
			}
		});
	}

	/**
	 * The whole reply, length prefix included, is handed to Log; the store is opened and closed
	 * for each insert.
	 */
	protected void insertLog(byte[] data) {
		Timber.d("LOG | GET { logId: %d } (%d)", mLastLogId, mLogIndex);
		Log log = new Log(data);
		log.setSource(Communication.BLE);
		log.setMailboxId(mMailboxId);

		LogValueStore store = LogValueStore.getDefaultStore(this);
		store.insert(log, true);
		store.close();
	}

	//////////////////
	// Utils Part
	/////////////////

	private Observable<Long> delay(int value) {
		// Emits a single value on the main thread after the given number of milliseconds, then
		// completes.
		Observable<Long> timer = Observable.interval(value, TimeUnit.MILLISECONDS).take(1)
			.observeOn(AndroidSchedulers.mainThread());
		return timer;
	}

	/**
	 * A new handler on each call; everything posted with it runs on the main thread.
	 */
	private Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	@SuppressWarnings("unused")
	private boolean isMainThread() {
		boolean result = false;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			result = true;
		}
		return result;
	}

	private String decodeHash(byte[] data) {
		// Extracts the 32-byte tag database hash from the box response
		if ((data == null) || (data.length < 1)) {
			return null;
		}
		ByteBuffer resp = ByteBuffer.wrap(data);
		int length = resp.get() & 0xFF;
		// A reply shorter than 32 bytes or a prefix longer than the data gives null. Example:
		// prefix 34 then 34 bytes; the first 32 after the prefix are the hash.
		if ((length > resp.remaining()) || (length < 32)) {
			return null;
		}
		ByteBuffer tmp = ByteBuffer.allocate(length);
		tmp.put(resp.array(), 1, length);

		ByteBuffer buf = ByteBuffer.wrap(tmp.array()).order(ByteOrder.BIG_ENDIAN);

		byte[] hash = new byte[32];
		buf.get(hash, 0, 32);

		// Hex text with the separating spaces removed, used as the map value and the post body.
		String result = ByteUtil.toHexString(hash).replace(" ", "");

		return result;
	}

	//////////////////
	// REST Part
	/////////////////

	/**
	 * Get tag updates (if any) by requesting the server
	 * 
	 * @param mailboxid
	 */
	private void request_mailbox_update_tags(String mailboxid) {
		// A null result counts as an empty list, so the sync ends as succeeded with nothing
		// written; a failed request ends it as failed.
		Api api = Api.getDefaultApi(this);
		api.mailbox().mailboxTagsUpdate(mailboxid, new Callback<TagUpdateResponse>() {
			@Override
			public void success(TagUpdateResponse resp, Response raw) {

				mTagAuthorizations = (resp.response.result != null) ? resp.response.result
					: new ArrayList<TagAuthorization>();
				mTagAuthSize = mTagAuthorizations.size();
				mNumberOfTagAuthUpdated = 0;

				if (mTagAuthorizations.size() > 0) {
					// Starts tag authorization
					updateTag();
				} else {
					endSyncing(true);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				endSyncing(false);
			}
		});
	}

	/**
	 * Send to the server the hash of the database just updated
	 * 
	 * @param mailboxid
	 * @param db_hash
	 */

	private void request_post_hash(final String mailboxid, String db_hash) {
		// Success drops the pending hash; on failure it stays for setInternetAccess to re-post.
		// Either way a checkpoint resumes the tag writes, so a server error does not stall the
		// sync.
		Api api = Api.getDefaultApi(this);
		MailboxTagsHashBody body = new MailboxTagsHashBody(db_hash);

		api.mailbox().mailboxTagsHash(mailboxid, body, new Callback<StringResponse>() {
			@Override
			public void success(StringResponse pelbeVikSimpleResponse, Response response) {
				if (mTagHashes.containsKey(mailboxid)) {
					mTagHashes.remove(mailboxid);
				}

				if (((mNumberOfTagAuthUpdated % 20) == 0) && (hasTagUpdates())) {
					getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateTag();
						}
					}, 100);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (((mNumberOfTagAuthUpdated % 20) == 0) && (hasTagUpdates())) {
					getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateTag();
						}
					}, 100);
				}
			}
		});
	}

	/**
	 * Get from the server the last inserted log id, falling back to the
	 * local database, then fetch the following log
	 */
	private void request_lastInsertedLogId() {
		// The server id only raises a known id; example: server 40, known 35, fetch starts at 41.
		// A null result counts as 0. On failure the local store's last id replaces any known id,
		// and a missing one becomes 0 so fetching starts at 1.
		Api api = Api.getDefaultApi(this);
		api.mailbox().logs_lastInsertedId(mMailboxId, new Callback<IntegerResponse>() {
			@Override
			public void success(IntegerResponse resp, Response response) {
				Integer value = (resp.response.result != null) ? resp.response.result.intValue() : 0;

				if ((mLastLogId == null) || (value > mLastLogId)) {
					mLastLogId = value;
				}

				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						getLogById(mLastLogId + 1);
					}
				});
			}

			@Override
			public void failure(RetrofitError error) {
				// if the response does not come, we say that is was the last
				// inserted from local database
				mLastLogId = getLastInsertedId(mMailboxId, Destination.LOCAL);
				if (mLastLogId == null)
					mLastLogId = 0;
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						getLogById(mLastLogId + 1);
					}
				});
			}
		});
	}

	@Override
	public void restartScan() {
		// Stopping first clears mIsScanning, which startScanning would otherwise see as a scan in
		// progress.
		stopScanning();
		startScanning(mScanDuration);
	}

	@Override
	public void clearAll() {
		clear();
	}

	@Override
	public void openBox(String mailboxid, ReceiveCode value) {
		// Each mailbox-specific entry point sets the mailbox first, which may clear state left by
		// a different box.
		setMailboxId(mailboxid);
		openBox(value);
	}

	@Override
	public void getStatus(String mailboxid) {
		setMailboxId(mailboxid);
		getStatus();
	}

	@Override
	public void getLog(String mailboxid, short value) {
		setMailboxId(mailboxid);
		getLog(value);
	}

	@Override
	public void getLogById(String mailboxid, Integer value) {
		setMailboxId(mailboxid);
		getLogById(value);
	}

	@Override
	public void setTagAuthorization(String mailboxid, TagAuthorization value) {
		// A single tag goes through the same path as a list.
		setTagAuthorization(mailboxid, Collections.singletonList(value));
	}

	/**
	 * Writes these tags to the box, as a sync from the server does.
	 */
	@Override
	public void setTagAuthorization(String mailboxid, List<TagAuthorization> values) {
		// Replaces any pending tags and restarts the counters; no SyncResult starts, so an
		// abandoned write goes on to the next command instead of ending a sync.
		setMailboxId(mailboxid);
		mTagAuthorizations = new ArrayList<TagAuthorization>(values);
		mTagAuthSize = mTagAuthorizations.size();
		mNumberOfTagAuthUpdated = 0;
		updateTag();
	}

	@Override
	public void retrieveHash(String mailboxid) {
		setMailboxId(mailboxid);
		retrieveHash();
	}

	@Override
	public void setScanDuration(int value) {
		// 0 selects the default duration.
		mScanDuration = (value == 0) ? SCAN_DURATION_DEFAULT : value;
	}

	@Override
	public boolean isSyncing(String mailboxid) {
		// True only for the current mailbox while its sync runs.
		return mailboxid.equals(mMailboxId) && isSyncing();
	}

	@Override
	public List<String> getDevices() {
		// A copy of the keys, so callers cannot change the map.
		return new ArrayList<String>(mDevices.keySet());
	}

	@Override
	public void startScan() {
		startScanning(mScanDuration);
	}

	@Override
	public void stopScan() {
		stopScanning();
	}
}
