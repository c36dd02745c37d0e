/*
 * Decodes BLE box responses framed as one length byte followed by that many bytes, whose last two
 * are a big-endian status code. errorCode maps the status to a BoxErrorCode, and parse builds a
 * Base64 log value for GET_LOG when the status is OK, otherwise returning null.
 */
package com.pelbevik.android.common.box.parser;

import android.util.Base64;

import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.log.LogValue;
import com.pelbevik.android.common.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import timber.log.Timber;

public class BleResultParser implements IBoxResultParser {

    @Override
    public BoxErrorCode errorCode(byte[] data) {
        short code;

        // A single byte is taken as the status itself, sign-extended into the short.
        if(data.length == 1) {
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            code = buf.get();
        } else {
            // Example: data 04 AA BB 12 34 gives length 4, body AA BB 12 34 and status 0x1234.
            int length = data.length > 0 ? data[0] & 0xFF : 0;

            if(!isValidLength(data, length)) {
                return BoxErrorCode.TRANSMISSION_FAILED;
            }

            ByteBuffer resp = ByteBuffer.wrap(data);
            resp.get();
            ByteBuffer tmp = ByteBuffer.allocate(length);
            tmp.put(resp.array(), 1, length);
            code = tmp.getShort(length - 2);
        }

        return BoxErrorCode.from(code);
    }

    private static boolean isValidLength(byte[] data, int length) {
        // The length must cover the two status bytes and fit in the bytes after the length byte;
        // an empty array gives length 0 and fails.
        return length >= 2 && length <= data.length - 1;
    }

    @Override
    public Object parse(Type commandType, byte[] data) {
        Timber.d("%s", ByteUtil.toHexString(data));

        Object result = null;
        int length = data.length > 0 ? data[0] & 0xFF : 0;

        if(!isValidLength(data, length)) {
            return result;
        }

        ByteBuffer resp = ByteBuffer.wrap(data);
        resp.get();
        ByteBuffer tmp = ByteBuffer.allocate(length);
        tmp.put(resp.array(), 1, length);
        short code = tmp.getShort(length - 2);
        BoxErrorCode errorCode = BoxErrorCode.from(code);

        if(commandType == Type.OPEN_BOX) {

        } else if(commandType == Type.GET_LOG) {
            if(errorCode == BoxErrorCode.OK) {
                LogValue log = new LogValue();
                log.source = "ble";

                // The log is the body without its status bytes; for the example above that is AA
                // BB, Base64-encoded.
                int limit = tmp.limit() - 2;
                String value = Base64.encodeToString(Arrays.copyOfRange(data, 1, 1 + limit), Base64.DEFAULT);
                log.value = value;

                result = log;
            }
        }

        return result;
    }

}
