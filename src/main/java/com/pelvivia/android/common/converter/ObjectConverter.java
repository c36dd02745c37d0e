/*
 * Turns a Serializable object into text by Java-serializing it through a Base64 encoder with no
 * padding and no line breaks. StringConverter.toObject reverses this using the same flags. On an
 * IOException the stack trace is printed and null is returned.
 */
package com.pelvivia.android.common.converter;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectConverter {

    public static String toString(Serializable obj) {
        String s = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP));
            oos.writeObject(obj);
            // Closing flushes the object stream and the last partial Base64 group into baos, so it
            // must come before reading the buffer.
            oos.close();
            s = baos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;
    }
}
