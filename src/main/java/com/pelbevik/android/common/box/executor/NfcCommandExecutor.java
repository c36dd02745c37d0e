/*
 * Sends box command payloads to an NFC tag through the micro NFC stack and turns the stack's
 * callbacks into OnExecuteListener events. The stack hands over a tag through onTagConnected,
 * which stores it and registers this object as the tag's event listener; execute then records the
 * command as current and sends its payload. onSent reports the start, onReceived reads the status
 * from the last two bytes and reports completion or an error, and onDisconnect drops the tag. Tag
 * and listener are held only as weak references, so callers must keep them reachable themselves.
 */
package com.pelbevik.android.common.box.executor;

import com.appnearme.micronfcstack.library.IMicroNFCStackEvents;
import com.appnearme.micronfcstack.library.IMicroNFCStackTag;
import com.appnearme.micronfcstack.library.IMicroNFCStackTagEvents;
import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.IBoxCommand;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class NfcCommandExecutor implements IBoxCommandExecutor, IMicroNFCStackEvents, IMicroNFCStackTagEvents {

    /**
     * The command in flight; execute replaces it, so only one command is tracked at a time.
     */
    private class Executable {
        public IBoxCommand command;
        public boolean isFinished;
    }

    private WeakReference<IMicroNFCStackTag> mTagRef = null;
    private WeakReference<BoxCommandExecutor.OnExecuteListener> mListenerRef = null;
    private Executable mCurrentExecutable = null;

    public NfcCommandExecutor(BoxCommandExecutor.OnExecuteListener listener) {
        setListener(listener);
    }

    @Override
    public void onTagConnected(IMicroNFCStackTag tag) {
        mTagRef = new WeakReference<>(tag);
        // Registration routes this tag's send, receive and disconnect events to this executor.
        tag.registerEventsListener(this);

        if(mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.get().onConnect();
        }
    }

    @Override
    public void onSent(boolean success) {
        if(success) {
            if(mCurrentExecutable != null) {
                if(mListenerRef != null && mListenerRef.get() != null) {
                    mListenerRef.get().onStart(mCurrentExecutable.command);
                }
            }
        }
    }

    @Override
    public void onReceived(byte[] data) {
        // Without a live listener the response is dropped, since there is nobody to report to.
        if(mListenerRef == null || mListenerRef != null && mListenerRef.get() == null) {
            return;
        }

        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        boolean hasErrorCode = data.length >= 2;

        if(hasErrorCode) {
            // The status is the last two bytes read big-endian; e.g. a response ending in 0x12
            // 0x34 gives 0x1234, which getErrorCode matches against the BoxErrorCode values.
            short errorCodeInt = buf.getShort(buf.limit() -2);
            BoxErrorCode errorCode = getErrorCode(errorCodeInt);

            if(errorCode == BoxErrorCode.OK) {
                // On OK the whole response, status bytes included, is passed to onCompleted.
                throwCompleted(data);
            } else {
                throwError(errorCode);
            }
        } else {
            // Fewer than two bytes cannot carry a status, so the exchange counts as a failed
            // transmission.
            throwError(BoxErrorCode.TRANSMISSION_FAILED);
        }
    }

    /**
     * Assumes execute has set mCurrentExecutable, since its command is passed to the listener.
     */
    private void throwCompleted(byte[] data) {
        if(mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.get().onCompleted(mCurrentExecutable.command, data);
        }
    }

    private void throwError(BoxErrorCode errorCode) {
        if(mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.get().onError(mCurrentExecutable.command, errorCode);
        }
    }

    @Override
    public void onDisconnect() {
        mTagRef = null;

        if(mListenerRef != null && mListenerRef.get() != null) {
            // The command is null when the disconnect comes before any execute or after
            // disconnect() cleared it.
            IBoxCommand cmd = mCurrentExecutable != null ? mCurrentExecutable.command : null;
            mListenerRef.get().onDisconnect(cmd);
        }
    }

    @Override
    public boolean execute(IBoxCommand command) {
        Executable exec = new Executable();
        exec.command = command;
        // Replaces any earlier command without waiting for its response, so later callbacks report
        // against the newest one.
        mCurrentExecutable = exec;

        // Returns false when no tag is connected; the listener has then already been sent
        // TAG_NOT_CONNECTED.
        return transceive(mCurrentExecutable.command.getPayload());
    }

    @Override
    public boolean isConnected() {
        boolean result = false;
        IMicroNFCStackTag tag = getTag();

        if(tag != null) {
            result = tag.isConnected();
        }

        return result;
    }

    @Override
    public void setListener(BoxCommandExecutor.OnExecuteListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void disconnect() {
        // Only forgets the command, tag and listener; it neither closes the tag nor notifies the
        // listener, so setListener must be called again before events are reported.
        mCurrentExecutable = null;

        if(getTag() != null) {
            mTagRef.clear();
            mTagRef = null;
        }

        if(mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.clear();
            mListenerRef = null;
        }
    }

    /**
     * Returns whether the tag was connected, not whether sending worked; the send outcome arrives
     * through onSent and onReceived.
     */
    private boolean transceive(byte[] data) {
        boolean conn = isConnected();

        if(conn) {
            IMicroNFCStackTag tag = getTag();
            if(tag != null) {
                tag.send(data);
            }
        } else {
            Timber.d("TAG | transceive > not conneted");

            if(mCurrentExecutable != null) {
                throwError(BoxErrorCode.TAG_NOT_CONNECTED);
            }
        }

        return conn;
    }

    private IMicroNFCStackTag getTag() {
        IMicroNFCStackTag result = null;

        if(mTagRef != null) {
            result = mTagRef.get();
        }

        return result;
    }

    /**
     * Linear search over all BoxErrorCode values; a code with no match becomes UNDEFINED.
     */
    private BoxErrorCode getErrorCode(short errorCode) {
        BoxErrorCode result = BoxErrorCode.UNDEFINED;

        for(BoxErrorCode error : BoxErrorCode.values()) {
            if(errorCode == error.getCode()) {
                result = error;
                break;
            }
        }

        return result;
    }
}
