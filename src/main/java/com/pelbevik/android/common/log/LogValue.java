package com.pelbevik.android.common.log;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.proto.LogProtos;

import rx.Observable;
import rx.Subscriber;

/**
 * Stored form of one log. value holds Base64 of the log bytes, and id comes from the decoded
 * protobuf.
 */
public class LogValue {
    public Integer id;
    public String source;
    public String mailboxId;
    public String value;
    public Throwable error;

    public LogValue() {
    }

    /**
     * @param data the log data
     * @param kludge Set to true to replace the invalid bytes in the NFC log to a valid one
     * @return the LogValue result
     */
    public static LogValue getLogValue(Log data, boolean kludge) {
        byte[] bytes = data.getData();

        LogValue log = new LogValue();
        log.source = data.getSource().getLabel();
        log.mailboxId = data.getMailboxId();
        // Base64.DEFAULT inserts line breaks. The raw bytes are encoded before decoding, since
        // the kludge path may modify the array.
        log.value = Base64.encodeToString(bytes, Base64.DEFAULT);

        try {
            // throws InvalidProtocolBufferException
            LogProtos.PelbeVikLog protobuf = PelbeVikLogDecoder.decode(bytes, kludge);

            // id stays null when decoding fails, and the store refuses such values.
            if (protobuf != null) {
                log.id = protobuf.getId();

                if (kludge) {
                    // With kludge, value holds the re-encoded parsed message instead of the input
                    // bytes.
                    log.value = Base64.encodeToString(protobuf.toByteArray(), Base64.DEFAULT);
                }
            }

        } catch (InvalidProtocolBufferException e) {
            // Only the cause is kept, and it may be null.
            log.error = e.getCause();
        }
        return log;
    }

    public static class OBSERVABLE  {
        public static Observable<LogValue> getLogValue(final Log data, final boolean kludge) {
            // Builds a new LogValue on every subscription and emits exactly one value.
            return Observable.create(new Observable.OnSubscribe<LogValue>() {
                @Override
                public void call(Subscriber<? super LogValue> sub) {
                    if (!sub.isUnsubscribed()) {
                        LogValue logV = LogValue.getLogValue(data, kludge);

                        sub.onNext(logV);
                        sub.onCompleted();
                    }
                }
            });
        }
    }
}
