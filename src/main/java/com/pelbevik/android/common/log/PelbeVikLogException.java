/*
 * Checked exception carrying a message together with its underlying cause.
 */
package com.pelbevik.android.common.log;

public class PelbeVikLogException extends Exception {
    public PelbeVikLogException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
