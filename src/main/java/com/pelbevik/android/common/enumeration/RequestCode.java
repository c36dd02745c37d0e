package com.pelbevik.android.common.enumeration;

/**
 * Request codes of startActivityForResult; support fragments accept only the lower 16 bits.
 */
public enum RequestCode {
    RETRIEVE_SCANNING_RESULTS(1),
    REQUEST_IMAGE_CAPTURE(2);

    private int mValue;

    RequestCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
