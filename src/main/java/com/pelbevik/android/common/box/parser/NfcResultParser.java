/*
 * Decodes NFC box responses, whose last two bytes are a big-endian status code following any
 * payload. parse returns a Boolean for OPEN_BOX, a Base64 log value for GET_LOG when the status is
 * OK, and null otherwise.
 */
package com.pelbevik.android.common.box.parser;

import android.util.Base64;

import com.pelbevik.android.common.box.BoxErrorCode;
import com.pelbevik.android.common.box.command.Type;
import com.pelbevik.android.common.log.LogValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NfcResultParser implements IBoxResultParser {
    @Override
    public BoxErrorCode errorCode(byte[] data) {
        // Fewer than two bytes cannot hold the status.
        if(data.length < 2) {
            return BoxErrorCode.TRANSMISSION_FAILED;
        }

        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        short code = buf.getShort(buf.limit() - 2);
        return BoxErrorCode.from(code);
    }

    @Override
    public Object parse(Type commandType, byte[] data) {
        Object result = null;
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        BoxErrorCode errorCode = errorCode(data);

        if(commandType == Type.OPEN_BOX) {
            // True only when the status maps to OK.
            result = errorCode == BoxErrorCode.OK ? new Boolean(true) : new Boolean(false);
        }

        if(commandType == Type.GET_LOG) {
            if(errorCode == BoxErrorCode.OK) {
                LogValue log = new LogValue();
                log.source = "nfc";

                // The payload excludes the two status bytes; e.g. a 5-byte response has its first
                // 3 bytes encoded.
                int limit = buf.limit() - 2;
                byte[] b = Arrays.copyOfRange(data, 0, limit);
                String value = Base64.encodeToString(b, Base64.DEFAULT);
                log.value = value;
                result = log;
            }
        }

        return result;
    }
}
