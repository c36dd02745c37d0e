/*
 * Decodes a box status reply into a read-only snapshot that can only be obtained through from. The
 * reply's last two bytes are checked first through BoxErrorCode, and only an OK reply has its
 * fields read, from the front, in big-endian order. Failures found while parsing are not thrown:
 * they leave the numbers at zero and isOpen false, and set an error message instead.
 */
package com.pelbevik.android.common.box;

import com.pelbevik.android.common.box.command.Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class
StatusBox
{
    private short mCommandVersion;
    private boolean mBoxOpen;
    private int mWeight;
    private int mTemperature;
    private int mTimestamp;
    private String mErrorMessage;

    private
    StatusBox()
    {
    }

    public short
    getCommandVersion() {
        return mCommandVersion;
    }

    public boolean
    isOpen() {
        return mBoxOpen;
    }

    public int
    getWeight() {
        return mWeight;
    }

    public int
    getTemperature() {
        return mTemperature;
    }

    public int
    getTimestamp() {
        return mTimestamp;
    }

    public String
    getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Parses a status response. BLE data first drops its one-byte length prefix, which is read
     * unsigned (0 to 255); empty data, or a prefix longer than the bytes that follow it, leaves
     * no bytes, as an interrupted communication does. Errors while reading fields end up in the
     * error message.
     */
    public static StatusBox
    from (Communication communication, byte[] data)
    {
        byte[] bytes = data;
        if (communication == Communication.BLE) {
            ByteBuffer resp = ByteBuffer.wrap(data);
            int length = resp.hasRemaining() ? resp.get() & 0xff : 0;
            if (length > resp.remaining()) {
                length = 0;
            }

            ByteBuffer tmp = ByteBuffer.allocate(length);
            // Copies exactly length bytes after the prefix and drops any extra, so 03 AA BB CC DD
            // keeps AA BB CC.
            tmp.put(resp.array(), resp.position(), length);

            bytes = tmp.array();
        }

        StatusBox res = new StatusBox();
        ByteBuffer buffer = ByteBuffer.wrap(bytes)
                .order(ByteOrder.BIG_ENDIAN);

        boolean succeed = bytes.length >= 2;
        if (!succeed) {
            res.mErrorMessage = "Communication has been interrupted";
        } else {
            // getShort with an index does not move the position, so the field reads below still
            // start at byte 0.
            short v = buffer.getShort(buffer.limit() - 2);
            // Unknown codes come back as null, which fails the OK test and lands in the generic
            // message.
            BoxErrorCode errorCode = BoxErrorCode.from(v);
            if (errorCode == BoxErrorCode.OK) {
                try {
                    // Expected layout before the status: a 2-byte version, one flag byte whose bit
                    // 0 means open, then three 4-byte ints, 15 bytes in all. A shorter reply
                    // underflows and is caught below, and fields are stored only after every read
                    // succeeds, so no partial values are kept.
                    short command_version = buffer.getShort();
                    boolean boxOpen = (buffer.get() & 1) == 1;
                    int weight = buffer.getInt();
                    int temperature = buffer.getInt();
                    int timestamp = buffer.getInt();

                    res.mCommandVersion = command_version;
                    res.mBoxOpen = boxOpen;
                    res.mWeight = weight;
                    res.mTemperature = temperature;
                    res.mTimestamp = timestamp;
                } catch (Exception e) {
                    res.mErrorMessage = e.getLocalizedMessage();
                }
            } else {
                // Every non-OK code, AUTH_REQUIRED and NOT_FOUND included, gets this same text;
                // the code itself is not kept.
                res.mErrorMessage = "An unexpected error occurred";
            }
        }

        return res;
    }
}
