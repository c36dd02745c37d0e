package com.pelbevik.android.common.enumeration;

/**
 * Error ids carried in the "error_id" extra of a result.
 */
public enum ResponseError {
    OK(0),
    UnwantedRedirection(1),
    UnknownHost(2);

    private int mErrorId;

    ResponseError(int errorId) {
        mErrorId = errorId;
    }

    public int getErrorId() {
        return mErrorId;
    }
}
