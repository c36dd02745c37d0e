// Stand-in for a box (a device): it answers the command frames that BoxCommand builds,
// [type][fields], with [body][status], the status being a BoxErrorCode in two bytes. The NFC
// stack stand-in reaches it by its tag's URI; BleBoxStandIn (stubs/robolectric) frames it for BLE.
package com.pelbevik.stubs;

import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.android.common.util.ByteUtil;
import com.pelbevik.proto.LogProtos;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BoxStandIn {

    private static final Map<String, BoxStandIn> BOXES = new HashMap<>();

    public final String mailboxId;
    /** The tags the box lets in, as hex id to authorization level. */
    public final TreeMap<String, Integer> tags = new TreeMap<>();
    private final Set<Integer> mUsedCodes = new HashSet<>();
    private BackendStandIn mBackend;
    private int mLogCounter;
    private int mFirstLogToRead = 1;
    private boolean mOpen;
    private boolean mInField = true;

    private BoxStandIn(String mailboxId) {
        this.mailboxId = mailboxId;
    }

    /**
     * A box of that mailbox id, which has already logged logCount events and shares the code
     * secret of that server.
     */
    public static synchronized BoxStandIn install(String mailboxId, int logCount, BackendStandIn backend) {
        BoxStandIn box = new BoxStandIn(mailboxId);
        box.mLogCounter = logCount;
        box.mBackend = backend;
        BOXES.put(mailboxId, box);
        return box;
    }

    /**
     * The box whose tag carries that URI, null when none.
     */
    public static synchronized BoxStandIn find(String uri) {
        return BOXES.get(uri.replace(PelbeVikConf.NFC.url, "").replace("/", ""));
    }

    public synchronized boolean isInField() {
        return mInField;
    }

    /**
     * Puts the phone on the tag, or takes it away.
     */
    public synchronized void setInField(boolean value) {
        mInField = value;
    }

    public synchronized int getLogCounter() {
        return mLogCounter;
    }

    /**
     * SHA-256 of the tag table, which RETRIEVE_HASH answers.
     */
    public synchronized byte[] tagHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, Integer> tag : tags.entrySet()) {
                digest.update((tag.getKey() + "=" + tag.getValue() + ";").getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * OPEN_BOX takes the latest code the server issued for the box, once (else AUTH_FAILED), logs
     * the opening and remembers the last log id the server has; GET_LOG answers the log that
     * follows it at that index and GET_LOG_BY_ID the log of that id, NOT_FOUND past the box's own
     * counter; the tag commands keep the tag table that RETRIEVE_HASH hashes.
     */
    public synchronized byte[] transceive(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        short type = in.getShort();
        byte[] body = new byte[0];
        short status = 0;
        if (type == 0) {
            body = ByteBuffer.allocate(15).putShort((short) 1).put((byte) (mOpen ? 1 : 0))
                    .putInt(0).putInt(20).putInt((int) (System.currentTimeMillis() / 1000)).array();
        } else if (type == 1) {
            int code = in.getInt();
            int flags = in.getInt();
            if (!String.valueOf(code).equals(mBackend.currentCode(mailboxId)) || !mUsedCodes.add(code)) {
                status = 2;
            } else {
                mFirstLogToRead = ((flags & 1) != 0 ? in.getInt() : 0) + 1;
                mLogCounter++;
                mOpen = true;
            }
        } else if (type == 2 || type == 4) {
            int id = type == 2 ? mFirstLogToRead + in.getShort() : in.getInt();
            if (id < 1 || id > mLogCounter) {
                status = 5;
            } else {
                body = LogProtos.PelbeVikLog.newBuilder().setId(id).build().toByteArray();
            }
        } else if (type == 5) {
            byte[] tag = new byte[in.get()];
            in.get(tag);
            tags.put(ByteUtil.toHexString(tag).replace(" ", ""), (int) in.get());
        } else if (type == 7) {
            body = tagHash();
        } else if (type == 8) {
            tags.clear();
        } else {
            status = 6;
        }
        return ByteBuffer.allocate(body.length + 2).put(body).putShort(status).array();
    }
}
