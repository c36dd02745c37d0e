package com.pelbevik.android.common.box.response;

import android.os.Parcel;

import java.util.Arrays;

/**
 * One log read from a box: the response of a GET_LOG command, with the mailbox it came from.
 */
public class Log extends Response {

    private String mMailboxId;

    public Log(byte[] bytes) {
        super(bytes);
    }

    public Log(Parcel in) {
        super(in);
        mMailboxId = in.readString();
    }

    public void setMailboxId(String value) {
        mMailboxId = value;
    }

    public String getMailboxId() {
        return mMailboxId;
    }

    /**
     * The log body: the response without its transport framing and without the two status bytes.
     */
    public byte[] getData() {
        byte[] bytes = bytes();
        return Arrays.copyOfRange(bytes, 0, Math.max(bytes.length - 2, 0));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mMailboxId);
    }

    public final static Creator CREATOR = new Creator() {
        public Log createFromParcel(Parcel in) {
            return new Log(in);
        }

        public Log[] newArray(int size) {
            return new Log[size];
        }
    };
}
