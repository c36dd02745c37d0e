package com.pelbevik.android.common.conf;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * Static configuration shared by the apps.
 */
public class PelbeVikConf {

    /**
     * Plants a Timber debug tree and logs the REST calls even in a non-debuggable build.
     */
    public static final boolean FORCE_TRACE_DEBUG = false;

    public static class NFC {
        /**
         * Prefix of the URI written on the box tags; the mailbox id is the rest of the URI without
         * its slashes.
         */
        public static final String url = "http://box.example";
        /**
         * Application id selected on the box by the NFC stack.
         */
        public static final String aid = "F0504542564B01";
    }

    public static class LOG {
        public static final short slow_max_count = 5;
        public static final short fast_max_count = 3;
    }

    public static class HOCKEY_APP {
        public static final String apiKey = "00000000000000000000000000000000";
    }

    public static class CDP {
        /**
         * Mailbox id of the central delivery point.
         */
        public static final String mailbox_id = "90000";
    }

    public static class IMAGE_COMPRESSION {
        /**
         * Width the photos are scaled down to; 0 keeps the full size.
         */
        public static final int max_width = 1024;
        public static final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        public static final int ratio = 80;
    }

    public static class WS {
        /**
         * Timeouts in seconds.
         */
        public static final int read_timeout = 30;
        public static final int write_timeout = 30;
        public static final int connection_timeout = 15;
        /**
         * System property that, when set, replaces the base URL the login's prefix picks, e.g.
         * "http://127.0.0.1:8080/".
         */
        public static final String base_url_property = "pelbevik.ws.base_url";
    }

    public static class BLE {
        public static final UUID SERVICE_UUID = UUID.fromString("5f0a0001-8c6b-4e7a-9b1d-2a3c4d5e6f70");
        public static final UUID CHARACTERISTIC_UUID = UUID.fromString("5f0a0002-8c6b-4e7a-9b1d-2a3c4d5e6f70");
        /**
         * Client characteristic configuration, which turns the notifications on.
         */
        public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
