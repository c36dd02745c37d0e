/*
 * Maps the two-byte status code at the end of a box reply to a named error carrying a readable
 * message. Both lookups scan values() and stop at the first matching code, and since codes are
 * unique the declaration order never changes the result. They differ on misses: from(short)
 * returns null, while from(byte[]) falls back to UNDEFINED and reports TRANSMISSION_FAILED when
 * the data is too short to hold a code.
 */
package com.pelbevik.android.common.box;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public enum
    BoxErrorCode
{
    UNDEFINED               ((short)800, "UNDEFINED"),
    TAG_NOT_CONNECTED       ((short)900, "Lost connection with box"),
    TRANSMISSION_TIMEOUT    ((short)1000, "Transmission timeout"),
    TRANSMISSION_FAILED     ((short)1100, "Transmission failed"),

    OK                      ((short)0,   "OK"),
    AUTH_REQUIRED           ((short)1,   "Authentication required"),
    AUTH_FAILED             ((short)2,   "Authentication failed"),
    WRONG_LENGTH            ((short)3,   "Wrong length in command"),
    NO_SPACE                ((short)4,   "No space"),
    NOT_FOUND               ((short)5,   "Not found"),
    COMMAND_NOT_FOUND       ((short)6,   "Unknown command"),
    INVALID_PARAMS          ((short)7,   "Invalid parameters");

    private short mCode;
    private String mMessage;

    BoxErrorCode (short code, String message ) {
        this.mCode = code;
        this.mMessage = message;
    }

    public short
    getCode(){
        return mCode;
    }

    public String
    getMessage() {
        return mMessage;
    }

    public static BoxErrorCode
    from (short errorCode) {
        // Starts as null, so an unlisted code such as 9 returns null, which fails any comparison
        // with OK.
        BoxErrorCode result = null;
        for (BoxErrorCode error : BoxErrorCode.values()) {
            if (errorCode == error.getCode()) {
                result = error;
                break;
            }
        }
        return result;
    }

    public static BoxErrorCode
    from (byte[] data) {
        BoxErrorCode result = BoxErrorCode.UNDEFINED;

        ByteBuffer buf = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        boolean succeed = data.length >= 2;
        if (succeed) {
            // Absolute read of the last two bytes, big-endian, whatever precedes them: data ending
            // 00 02 gives 2, AUTH_FAILED.
            short code = buf.getShort(buf.limit() - 2);
            for (BoxErrorCode error : BoxErrorCode.values()) {
                if (code == error.getCode()) {
                    result = error;
                    break;
                }
            }
        } else {
            result =  BoxErrorCode.TRANSMISSION_FAILED;
        }

        return result;
    }
}
