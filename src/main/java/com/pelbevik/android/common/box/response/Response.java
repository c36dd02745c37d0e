/*
 * Wraps a raw box response together with the transport it came from, and can be passed between
 * Android components as a Parcelable. bytes() strips the BLE length framing, and getErrorCode
 * reads the trailing status once and caches it.
 */
package com.pelbevik.android.common.box.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Response implements Parcelable {

    private Communication mCommunication;
    private BoxErrorCode mErrorCode;
    private byte[] mBytes;

    public Response(byte[] bytes) {
        mBytes = bytes;
    }

    public void setSource(Communication value) {
        mCommunication = value;
    }

    public Communication getSource() {
        return mCommunication;
    }

    public byte[] bytes() {
        byte[] result;
        // For BLE, drops the leading length byte and returns that many following bytes, capped by
        // what is present; e.g. 05 AA BB gives AA BB because the length is capped to 2.
        boolean isBle = mBytes != null && mCommunication == Communication.BLE;

        if(isBle && mBytes.length > 0) {
            ByteBuffer resp = ByteBuffer.wrap(mBytes);
            int length = Math.min(resp.get() & 0xFF, mBytes.length - 1);
            ByteBuffer tmp = ByteBuffer.allocate(length);
            tmp.put(resp.array(), 1, length);
            result = tmp.array();
        } else {
            result = mBytes;
        }

        return result;
    }

    public BoxErrorCode getErrorCode() {
        // Reads the last two bytes of the stored array as they are and caches the result; fewer
        // than two bytes give TRANSMISSION_FAILED, and null bytes leave it null.
        if(mErrorCode == null && mBytes != null) {
            ByteBuffer buf = ByteBuffer.wrap(mBytes).order(ByteOrder.BIG_ENDIAN);
            int limit = buf.limit();
            boolean hasCode = limit >= 2;
            mErrorCode = BoxErrorCode.TRANSMISSION_FAILED;

            if(hasCode) {
                short value = buf.getShort(limit - 2);
                mErrorCode = BoxErrorCode.from(value);
            }
        }

        return mErrorCode;
    }

    public Response(Parcel in) {
        // The reading order must match writeToParcel: length, bytes, then the communication code.
        mBytes = new byte[in.readInt()];
        in.readByteArray(mBytes);
        mCommunication = Communication.from((short) in.readInt());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Both mBytes and the source must be set here, since both are dereferenced.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBytes.length);
        dest.writeByteArray(mBytes);
        dest.writeInt(mCommunication.getCode());
    }

    public final static Creator CREATOR = new Creator() {
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        public Response[] newArray(int size) {
            return new Response[size];
        }
    };
}
