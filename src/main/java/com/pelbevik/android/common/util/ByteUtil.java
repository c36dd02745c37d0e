package com.pelbevik.android.common.util;

public class ByteUtil {

    /**
     * Hex pairs separated by spaces, e.g. {0x0A, 0xFF} gives "0A FF".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * One byte per digit, e.g. "0912" gives {0, 9, 1, 2}.
     */
    public static byte[] hexDigitsToBytes(String value) {
        byte[] result = new byte[value.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Character.digit(value.charAt(i), 16);
        }
        return result;
    }

    /**
     * One byte per hex pair, e.g. "0AFF" gives {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
