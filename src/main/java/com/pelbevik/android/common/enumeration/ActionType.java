package com.pelbevik.android.common.enumeration;

/**
 * What the courier does at a box. Unknown values give UNDEFINED, never null.
 */
public enum ActionType {
    UNDEFINED(0),
    DELIVERY(1),
    PICKUP(2);

    private int mValue;

    ActionType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static ActionType from(int value) {
        for (ActionType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return UNDEFINED;
    }

    /**
     * Reads the name written by toString, in any case.
     */
    public static ActionType from(String value) {
        for (ActionType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
