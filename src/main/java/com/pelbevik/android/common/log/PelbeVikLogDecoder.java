package com.pelbevik.android.common.log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevik.proto.LogProtos;

import rx.Observable;
import rx.Subscriber;

/**
 * Parses PelbeVikLog messages. Optionally retries once after patching a specific byte pair.
 */
public class PelbeVikLogDecoder {

    /**
     * Decodes a protocol buffer from bytes
     * @param bytes a protocol buffer in a bytes array
     * @param kludge Set to true to replace the invalid bytes in the NFC log to a valid one
     * @return a protocol buffer
     * @throws InvalidProtocolBufferException if it cannot decode the protocol buffer
     */
    public static LogProtos.PelbeVikLog decode(byte[] bytes, boolean kludge) throws InvalidProtocolBufferException {
        LogProtos.PelbeVikLog result;
        try {
            // IMPORTANT:
            // Throws InvalidProtocolBufferException
            result = LogProtos.PelbeVikLog.parseFrom(bytes);

        } catch (InvalidProtocolBufferException e) {

            // Without kludge, the parse error reaches the caller unchanged.
            if (!kludge) {
                throw e;

            } else {
                // KLUDGE: The original NFC log contains two bytes (a2 01) that cannot properly decoded.
                // In order to workaround with this issue, I replace the first byte with a valid value in
                // order to be able to read the original log as the original firmware pushes it.
                int limit = bytes.length;
                // Patches only the first matching pair, in place, so the caller's array is
                // modified. If no pair is found, the second parse sees the same bytes and throws
                // again.
                for (int i=0; i<limit-1; i++) {
                    if (bytes[i] == (byte) 0xa2 && bytes[i+1] == (byte) 0x01) {
                        bytes[i] = (byte) 0x9a;
                        break;
                    }
                }
                // IMPORTANT:
                // Throws InvalidProtocolBufferException
                result = LogProtos.PelbeVikLog.parseFrom(bytes);
            }
        }
        return result;
    }

    // Observable

    public static class OBSERVABLE {

        /**
         * Decodes a protocol buffer from bytes
         * @param bytes a protocol buffer in a bytes array
         * @param kludge Set to true to replace the invalid bytes in the NFC log to a valid one
         * @param handleError true to propagate the InvalidProtocolBufferException as an error on the Observable, false to ignore the error and emit null.
         * @return a protocol buffer or null in an Observable
         */
        public static Observable<LogProtos.PelbeVikLog> decode(final byte[] bytes, final boolean kludge, final boolean handleError) {
            // With handleError false, decoding runs immediately at call time and failures emit
            // null. With true, it runs on each subscription and fails with PelbeVikLogException
            // carrying the protobuf exception as cause.
            Observable<LogProtos.PelbeVikLog> result;
            if (!handleError) {
                LogProtos.PelbeVikLog protocol_buf = null;
                try {
                    protocol_buf = PelbeVikLogDecoder.decode(bytes, kludge);
                } catch (InvalidProtocolBufferException e) {
                    // Ignore
                }
                result = Observable.just(protocol_buf);

            } else {
                result = Observable.create(new Observable.OnSubscribe<LogProtos.PelbeVikLog>() {
                    @Override
                    public void call(Subscriber<? super LogProtos.PelbeVikLog> sub) {
                        try {
                            LogProtos.PelbeVikLog protocol_buf = PelbeVikLogDecoder.decode(bytes, kludge);
                            sub.onNext(protocol_buf);
                            sub.onCompleted();

                        } catch (InvalidProtocolBufferException e) {
                            // Set the original exception as the error's cause
                            Throwable err = new PelbeVikLogException("Invalid protocol buffer", e);
                            sub.onError(err);

                        }
                    }
                });
            }
            return result;
        }
    }

}
