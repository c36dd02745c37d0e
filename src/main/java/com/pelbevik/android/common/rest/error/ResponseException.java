/*
 * Checked exception carrying a message and a Kind; the single constructor replaces the UNEXPECTED
 * default with whatever kind is passed in.
 */
package com.pelbevik.android.common.rest.error;

public class ResponseException extends Exception {

    private Kind mKind = Kind.UNEXPECTED;

    public enum Kind {
        UNEXPECTED, JSON_DESERIALIZATION, JSON_PARSING, UNKNOWN_SUB_STATUS, FUNCTIONAL
    }

    public ResponseException(String message, Kind kind) {
        super(message);
        mKind = kind;
    }

    public Kind getKind() {
        return mKind;
    }
}
