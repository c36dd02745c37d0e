// Stand-in for the MicroNFCStack library, which no registry serves: an NFC tag intent whose URI
// starts with one of the given URLs becomes a connected tag, whose frames go to the box stand-in
// registered for that URI (com.pelbevik.stubs.BoxStandIn).
package com.appnearme.micronfcstack.library;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.pelbevik.stubs.BoxStandIn;

public class MicroNFCStackAPI {

    private final IMicroNFCStackEvents mEvents;
    private final String[] mUrls;
    /** The tag in the field; the stack holds it while the app holds it weakly. */
    private Tag mTag;

    private MicroNFCStackAPI(IMicroNFCStackEvents events, String[] urls) {
        mEvents = events;
        mUrls = urls;
    }

    public static MicroNFCStackAPI create(Activity activity, IMicroNFCStackEvents events, String[] urls, String aid) {
        return new MicroNFCStackAPI(events, urls);
    }

    public void activityCreate() {
    }

    public void activityStart() {
    }

    public void activityResume() {
    }

    public void activityPause() {
    }

    public void activityStop() {
    }

    /**
     * Returns true when the intent is a tag of one of the URLs, which is then reported connected.
     */
    public boolean activityNewIntent(Intent intent) {
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) == null || intent.getData() == null) {
            return false;
        }
        String uri = intent.getData().toString();
        for (String url : mUrls) {
            if (uri.startsWith(url)) {
                mTag = new Tag(BoxStandIn.find(uri));
                mEvents.onTagConnected(mTag);
                return true;
            }
        }
        return false;
    }

    private static class Tag implements IMicroNFCStackTag {
        private final BoxStandIn mBox;
        private IMicroNFCStackTagEvents mListener;

        Tag(BoxStandIn box) {
            mBox = box;
        }

        @Override
        public void registerEventsListener(IMicroNFCStackTagEvents listener) {
            mListener = listener;
        }

        @Override
        public boolean isConnected() {
            return mBox != null && mBox.isInField();
        }

        /**
         * Like the radio, the answer comes after the send returns.
         */
        @Override
        public void send(final byte[] data) {
            final IMicroNFCStackTagEvents listener = mListener;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) {
                        listener.onSent(false);
                        listener.onDisconnect();
                        return;
                    }
                    listener.onSent(true);
                    listener.onReceived(mBox.transceive(data));
                }
            });
        }
    }
}
