package com.pelbevik.android.common.enumeration;

/**
 * How the mailbox id was entered. Unknown codes give UNKNOWN.
 */
public enum InputType {
    UNKNOWN(0),
    NFC(1),
    BARCODE(2),
    KEYPAD(3);

    private int mCode;

    InputType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static InputType fromCode(int code) {
        for (InputType type : values()) {
            if (type.mCode == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
