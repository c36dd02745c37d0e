package com.pelbevik.android.common.util;

import java.util.UUID;

public class StringUtil {

    /**
     * Generates a UUID (ex. 0ca7f120-10c1-4006-a03b-26e1ad78edb9).
     * Note valid characters are: {a-z /0-9}
     *
     * @return uuid
     */
    public static String randomUUID() {
        // A random version 4 UUID: 36 lowercase hex characters with hyphens.
        UUID uuid = java.util.UUID.randomUUID();
        return uuid.toString();
    }
}
