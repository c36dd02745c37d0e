/*
 * Uploads locally stored device logs per mailbox in a background IntentService. Each intent first
 * stores any logs it carries, then reads up to limit() keys from the store, groups the entries by
 * source and mailbox, and sends each group to the REST API. Entries the server already has, judged
 * by its last inserted id, are deleted locally. Newer entries are sent and stay stored until a
 * later run finds them covered by that id. The store is closed at the end of each run.
 */
package com.pelbevik.android.common.log;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.rest.Api;
import com.pelbevik.android.common.rest.body.LogsAddAllBody;
import com.pelvivia.android.common.util.Connectivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class LogSubmitService extends IntentService {

    public static final String NAME = "LogSubmitService";

    public LogSubmitService() {
        super(NAME);
    }

    /**
     * Each extra is added only when its value is non-null, and insertAll treats a missing logs
     * extra as nothing to insert.
     */
    public static Intent prepare(Context context, String mailbox_id, String source, ArrayList<Log> logs) {
        Intent result = new Intent(context, LogSubmitService.class);

        if (mailbox_id != null) {
            result.putExtra("mailbox_id", mailbox_id);
        }

        if (source != null) {
            result.putExtra("source", source);
        }

        if (logs != null) {
            result.putParcelableArrayListExtra("logs", logs);
        }

        return result;
    }

    private void insertAll(LogValueStore store, Intent intent) {
        // mailbox_id : String, source : String, logs : ArrayList<Log>
        ArrayList<Log> logs = intent.getParcelableArrayListExtra("logs");
        // getDefaultStore returns the store even when opening the database fails, so the open
        // state is checked here.
        if (!store.isOpened()) {
            Timber.e("LogValueStore 'store' cannot be opened.");

        } else if (logs != null) {
            store.insertAll(logs, true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogValueStore store = LogValueStore.getDefaultStore(this);
        insertAll(store, intent);

        // How many keys are read depends on the connection state reported by limit().
        final String keys[] = store.keys(limit());
        if (keys.length == 0) {
            // Turn off database
            store.close();

        } else {
            Timber.d("LOG | SUBMIT > START");

            HashMap<String, ArrayList<LogValue>> nfc_source = new HashMap<>();
            HashMap<String, ArrayList<LogValue>> ble_source = new HashMap<>();

            for (String key : keys) {
                LogValue logValue = store.find(key);
                if (logValue != null) {
                    // Every source other than "ble" is grouped into this map and submitted under
                    // the "nfc" label.
                    HashMap<String, ArrayList<LogValue>> source = nfc_source;
                    if (logValue.source.equals("ble")) {
                        source = ble_source;
                    }
                    
                    if (!source.containsKey(logValue.mailboxId)) {
                        ArrayList<LogValue> logValues = new ArrayList<>();
                        source.put(logValue.mailboxId, logValues);
                    }
                    ArrayList<LogValue> logValues = source.get(logValue.mailboxId);
                    logValues.add(logValue);
                }
            }

            submitAll(store, "nfc", nfc_source);
            submitAll(store, "ble", ble_source);

            // Turn off database
            store.close();
            Timber.d("LOG | SUBMIT > END");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("LOG | SUBMIT > onDestroy");
    }

    /**
     * Works through each mailbox's entries in ascending id. For example, with a remote last id of
     * 7 and local ids 5, 6, 8 and 9, entries 5 and 6 are deleted from the store and 8 and 9 are
     * sent together. When the remote id is null, nothing is deleted and every entry is sent.
     */
    public void submitAll(LogValueStore store, String sourceLabel, HashMap<String, ArrayList<LogValue>> source) {
        Set<String> mailboxes = source.keySet();
        for (String mailbox : mailboxes) {
            ArrayList<LogValue> logValues = source.get(mailbox);
            // Keys come in text order ("log-AB12:10" before "log-AB12:9"), so the logs are put in
            // id order: the deleted ones come first and the last entry flushes the pending list.
            Collections.sort(logValues, new Comparator<LogValue>() {
                @Override
                public int compare(LogValue a, LogValue b) {
                    return a.id.compareTo(b.id);
                }
            });

            Integer remoteId = logs_lastInsertedId(mailbox);

            ArrayList<LogValue> list = new ArrayList<>();
            int len = logValues.size();
            int j = 0;
            for (int i=0; i<len; i++) {
                LogValue val = logValues.get(i);
                if (remoteId != null && val.id <= remoteId) {
                    // Delete
                    store.del(val);

                } else {
                    list.add(val);

                    j++;
                    // j counts only entries kept for sending, so it reaches len only when nothing
                    // was deleted. Otherwise the flush happens at the last index, giving one
                    // request per mailbox and source. On a failed request the loop stops, and the
                    // unsent entries remain in the store.
                    if (j == len || i == len-1) {
                        j = 0;

                        long duration = System.currentTimeMillis();
                        boolean submitted = logs_addAll(mailbox, sourceLabel, list);
                        duration = System.currentTimeMillis() - duration;
                        if (!submitted) {
                            Timber.d("LOG | SUBMIT > FAIL !!! (mailboxId=%s, source=%s, count=%d) (%dms)", mailbox, sourceLabel, list.size(), duration);
                            break;

                        } else {
                            Timber.d("LOG | SUBMIT > OK (mailboxId=%s, source=%s, count=%d) (%dms)", mailbox, sourceLabel, list.size(), duration);
                            list = new ArrayList<>();
                        }
                    }
                }
            }
        }
    }

    // PRIVATE HELPERS

    private Integer logs_lastInsertedId(String mailboxid) {
        // Stays null when the request times out or the server returns no id, and any other
        // exception propagates to the caller.
        Integer result = null;
        try {
            Api rest = Api.getDefaultApi(this);
            result = rest.mailbox().logs_lastInsertedId(mailboxid).response.result;

        } catch (SocketTimeoutException exp) {
            Timber.e(exp.getLocalizedMessage());
        }

        return result;
    }

    private boolean logs_addAll(String mailboxid, String source, List<LogValue> logValues) {
        // Stays false on a timeout or a non-success response.
        boolean result = false;
        try {
            Api rest = Api.getDefaultApi(this);
            LogsAddAllBody value = new LogsAddAllBody(source, logValues);
            result = rest.mailbox().logs_addAll(mailboxid, value).isSuccess();

        } catch (SocketTimeoutException exp) {
            Timber.e(exp.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Returns zero when offline, the slow count when connected, and the fast count when
     * Connectivity reports a fast connection. The short is widened to int on return.
     */
    private int limit() {
        short maxCount = 0;
        Boolean isConnected = Connectivity.isConnected(this);
        if (isConnected) {
            maxCount = PelbeVikConf.LOG.slow_max_count;
            Boolean isConnectedFast = Connectivity.isConnectedFast(this);
            if (isConnectedFast) {
                maxCount = PelbeVikConf.LOG.fast_max_count;
            }
        }
        return maxCount;
    }

}
