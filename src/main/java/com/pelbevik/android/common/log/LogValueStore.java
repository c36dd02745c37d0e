package com.pelbevik.android.common.log;

import android.content.Context;

import com.pelbevik.android.common.box.response.Log;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.Arrays;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

/**
 * Factory for creating the default snappydb store.
 */
public class LogValueStore {

    /**
     * Renaming this opens a different, empty database, and logs in the old one are no longer read.
     */
    private static final String DB_NAME = "logs-1445687177";

    private static final String MAILBOX_LIST_KEY = "mailboxes";
    /**
     * Log keys look like "log-<mailbox>:<id>", for example "log-AB12:7". Formatting with "" gives
     * the prefix "log-", which matches every log key but not the last_inserted_id keys.
     */
    private static final String LOGS_KEY_FORMAT = "log-%s";
    private static final String LOG_KEY_FORMAT = "log-%s:%d";
    private static final String LAST_INSERTED_ID_KEY_FORMAT = "last_inserted_id-%s";

    /**
     * One handle shared by all callers. close() closes it for every holder until getDefaultStore
     * reopens it.
     */
    private static LogValueStore mInstance = null;

    private DB snappydb;

    /**
     * Private constructor to prevent instantiation.
     */
    private LogValueStore() {}

    /**
     * @param context the context
     * @return the singleton controller object for this package
     */
    public static LogValueStore getDefaultStore(Context context) {
        if (mInstance == null) {
            mInstance = new LogValueStore();
        }
        // Reopens on each call if closed. An open failure is only logged, so callers check
        // isOpened().
        mInstance.open(context);
        return mInstance;
    }

    /**
     * Call this method to connect to the database.
     * @param context the context
     * @return true if connected, false otherwise.
     */
    private boolean open(Context context) {
        boolean result = true;

        try {
            if (snappydb == null || !snappydb.isOpen()) {
                snappydb = DBFactory.open(context, DB_NAME);
            }

        } catch (SnappydbException e) {
            Timber.e("%s", e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    /**
     * @return true if this database is opened, false otherwise.
     */
    public boolean isOpened() {
        boolean result;
        try {
            if (snappydb != null && snappydb.isOpen()) {
                return true;

            } else {
                result = false;

            }

        } catch (SnappydbException e) {
            Timber.e("%s", e.getLocalizedMessage());
            result = false;

        }
        return result;
    }

    /**
     * Close the database.
     */
    public void close() {
        if (snappydb != null) {
            try {
                snappydb.close();
                // Cleared so the next open() creates a new handle. If close throws, the old handle
                // is kept.
                snappydb = null;

            } catch (SnappydbException e) {
                Timber.e("%s", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Return the last inserted id by mailboxId.
     */
    public Integer lastInsertedId(String mailboxId) {
        Integer result = null;

        try {
            String key = String.format(LAST_INSERTED_ID_KEY_FORMAT, mailboxId);
            // Returns null when the read fails, including when no id has been stored yet for the
            // mailbox.
            result = snappydb.getInt(key);

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > getLastInsertedId (mailboxId=%s): %s", mailboxId, e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Return the keys of the stored LogValues.
     * @param limit the max number of keys to return
     * @return a list of LogValue keys, an empty list if any error.
     */
    public String[] keys(int limit) {
        String keys[] = new String[0];

        try {
            // Reads at most limit keys, starting at offset 0. None while the store is closed.
            if (snappydb != null) {
                keys = snappydb.findKeys(String.format(LOGS_KEY_FORMAT, ""), 0, limit);
            }

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > keys (limit=%d): %s", limit, e.getLocalizedMessage());
        }
        return keys;
    }

    /**
     * return the LogValue matching the key.
     * @param key the LogValue key
     * @return the LogValue, null if any error.
     */
    public LogValue find(String key) {
        LogValue result = null;

        try {
            if (snappydb != null) {
                // Returns null while the store is closed.
                result = snappydb.getObject(key, LogValue.class);
            }

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > find (key=%s): %s", key, e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Delete the LogValue matching the key.
     * @param key the LogValue key
     */
    public void del(String key) {
        try {
            if (snappydb != null) {
                snappydb.del(key);
            }

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > del (key=%s): %s", key, e.getLocalizedMessage());
        }
    }

    /**
     * Delete the LogValue matching the key.
     * @param logValue the LogValue to delete
     */
    public void del(LogValue logValue) {
        // Must build the same key format that insert uses, or nothing is deleted.
        String key = String.format(LOG_KEY_FORMAT, logValue.mailboxId, logValue.id);
        del(key);
    }

    /**
     * insert a Log into the database.
     * @param data the Log to insert
     * @param kludge Set to true to replace the invalid bytes in the NFC log to a valid one
     * @return true when it insert the Log, false otherwise.
     */
    public boolean insert(Log data, boolean kludge) {
        // A log is stored only when its id decoded, its key is absent and its id is greater than
        // the mailbox's last inserted id. For example, with last id 12, id 13 is stored and
        // becomes the last id, while id 10 is ignored. The last id never decreases, even after
        // logs are deleted.
        boolean result = false;
        try {
            ArrayList<String> mailboxes = new ArrayList<>();

            LogValue logValue = LogValue.getLogValue(data, kludge);

            if (snappydb.exists(MAILBOX_LIST_KEY)) {
                String values[] = snappydb.getObjectArray(MAILBOX_LIST_KEY, String.class);
                mailboxes = new ArrayList<>(Arrays.asList(values));
            }

            if (mailboxes.indexOf(logValue.mailboxId) == -1) {
                mailboxes.add(logValue.mailboxId);
            }

            if (logValue.id == null) {
                Timber.e("Error: cannot insert a LogValue with an id = null.");
                return result;

            } else {
                String key_log = String.format(LOG_KEY_FORMAT, logValue.mailboxId, logValue.id);
                boolean isKeyExist = snappydb.exists(key_log);

                if (!isKeyExist) {
                    Integer last_inserted_id = lastInsertedId(logValue.mailboxId);

                    if (last_inserted_id == null || logValue.id > last_inserted_id) {
                        snappydb.put(key_log, logValue);
                        result = true;
                        String key_last_log_id = String.format(LAST_INSERTED_ID_KEY_FORMAT, logValue.mailboxId);
                        snappydb.putInt(key_last_log_id, logValue.id);

                        Timber.d("LOG | INSERT > OK (id=%d, mailboxId=%s)", logValue.id, logValue.mailboxId);

                    } else {
                        Timber.d("LOG | INSERT > IGNORED (id=%d, mailboxId=%s)", logValue.id, logValue.mailboxId);
                    }
                }
            }

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > insert: %s", e.getLocalizedMessage());

        }

        return result;
    }

    /**
     * insert a list of Log into the database.
     * @param logs the list of Log to insert
     * @param kludge Set to true to replace the invalid bytes in the NFC log to a valid one
     */
    public void insertAll(ArrayList<Log> logs, boolean kludge) {
        // Same rules as insert, applied per log. logs must be non-null. Logs of a mailbox must
        // come in ascending id order: for [5, 7, 6], id 6 is ignored. The first SnappydbException
        // abandons the remaining logs.
        try {
            ArrayList<String> mailboxes = new ArrayList<>();

            int i = 0;
            for (Log data : logs) {
                LogValue logValue = LogValue.getLogValue(data, kludge);

                if (i == 0) {
                    if (snappydb.exists(MAILBOX_LIST_KEY)) {
                        String values[] = snappydb.getObjectArray(MAILBOX_LIST_KEY, String.class);
                        mailboxes = new ArrayList<>(Arrays.asList(values));
                    }

                    if (mailboxes.indexOf(logValue.mailboxId) == -1) {
                        mailboxes.add(logValue.mailboxId);
                    }
                }

                if (logValue.id == null) {
                    Timber.e("Error: cannot insert a LogValue with an id = null.");
                    continue;

                } else {
                    String key_log = String.format(LOG_KEY_FORMAT, logValue.mailboxId, logValue.id);
                    boolean isKeyExist = snappydb.exists(key_log);

                    if (!isKeyExist) {
                        Integer last_inserted_id = lastInsertedId(logValue.mailboxId);

                        if (last_inserted_id == null || logValue.id > last_inserted_id) {
                            snappydb.put(key_log, logValue);
                            String key_last_log_id = String.format(LAST_INSERTED_ID_KEY_FORMAT, logValue.mailboxId);
                            snappydb.putInt(key_last_log_id, logValue.id);

                            Timber.d("LOG | INSERT > OK (id=%d, mailboxId=%s)", logValue.id, logValue.mailboxId);

                        } else {
                            Timber.d("LOG | INSERT > IGNORED (id=%d, mailboxId=%s)", logValue.id, logValue.mailboxId);
                        }
                    }
                }
                i++;
            }

        } catch (SnappydbException e) {
            Timber.e("LOG | ERROR > insertAll: %s", e.getLocalizedMessage());

        }
    }

    /**
     * Opens and then closes the shared store, which also closes it for any other holder.
     */
    public static Observable<Integer> lastInsertedId(final Context context, final String mailboxId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    Integer result = null;
                    LogValueStore store = LogValueStore.getDefaultStore(context);
                    if (store.isOpened()) {
                        result = store.lastInsertedId(mailboxId);
                    }

                    // Turn off database
                    store.close();

                    // Emits null when the store cannot open or no id has been stored.
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
            }
        });
    }

}
