/*
 * Two content types whose toString yields the MIME string; for example, JSON prints
 * "application/json".
 */
package com.pelbevik.android.common.rest;

public enum MimeType {

    TEXT("text/plain"),
    JSON("application/json");

    private String mValue;

    MimeType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

}
