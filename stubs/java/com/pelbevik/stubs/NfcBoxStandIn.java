// Stand-in for a box reached over NFC (a device): it answers the command frames that BoxCommand
// builds, [type][fields], with [body][status], the status being a BoxErrorCode in two bytes.
package com.pelbevik.stubs;

import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.proto.LogProtos;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NfcBoxStandIn {

    private static final Map<String, NfcBoxStandIn> BOXES = new HashMap<>();

    private final Set<Integer> mUsedCodes = new HashSet<>();
    private String mMailboxId;
    private BackendStandIn mBackend;
    private int mLogCounter;
    private int mFirstLogToRead = 1;
    private boolean mInField = true;

    /**
     * A box of that mailbox id, which has already logged logCount events and shares the code
     * secret of that server.
     */
    public static synchronized NfcBoxStandIn install(String mailboxId, int logCount, BackendStandIn backend) {
        NfcBoxStandIn box = new NfcBoxStandIn();
        box.mMailboxId = mailboxId;
        box.mLogCounter = logCount;
        box.mBackend = backend;
        BOXES.put(mailboxId, box);
        return box;
    }

    /**
     * The box whose tag carries that URI, null when none.
     */
    public static synchronized NfcBoxStandIn find(String uri) {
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
     * OPEN_BOX takes the latest code the server issued for the box, once (else AUTH_FAILED), logs
     * the opening and remembers the last log
     * id the server has; GET_LOG answers the log that follows it at that index, NOT_FOUND past the
     * last one.
     */
    public synchronized byte[] transceive(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        short type = in.getShort();
        byte[] body = new byte[0];
        short status;
        if (type == 1) {
            int code = in.getInt();
            int flags = in.getInt();
            if (!String.valueOf(code).equals(mBackend.currentCode(mMailboxId)) || !mUsedCodes.add(code)) {
                status = 2;
            } else {
                mFirstLogToRead = ((flags & 1) != 0 ? in.getInt() : 0) + 1;
                mLogCounter++;
                status = 0;
            }
        } else if (type == 2) {
            int id = mFirstLogToRead + in.getShort();
            if (id > mLogCounter) {
                status = 5;
            } else {
                body = LogProtos.PelbeVikLog.newBuilder().setId(id).build().toByteArray();
                status = 0;
            }
        } else {
            status = 6;
        }
        return ByteBuffer.allocate(body.length + 2).put(body).putShort(status).array();
    }
}
