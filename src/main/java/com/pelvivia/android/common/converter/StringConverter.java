/*
 * Rebuilds an object from a string produced by ObjectConverter.toString: it decodes Base64 with
 * matching flags, then Java-deserializes. Any exception, including a malformed or null string, is
 * printed and yields null.
 */
package com.pelvivia.android.common.converter;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class StringConverter {

    public static Object toObject(String str) {
        Object obj = null;

        try {
            // getBytes uses the platform charset; Base64 output is plain ASCII, so it decodes the
            // same as the UTF-8 used when encoding.
            ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());
            ObjectInputStream ois = new ObjectInputStream(new Base64InputStream(bais, Base64.NO_PADDING | Base64.NO_WRAP));
            obj = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }
}
