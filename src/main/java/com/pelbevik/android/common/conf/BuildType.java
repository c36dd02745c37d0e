package com.pelbevik.android.common.conf;

/**
 * Build type declared by the manifest meta-data com.pelbevik.android.BUILD_TYPE.
 */
public enum BuildType {
    ADHOC("adhoc");

    private String mValue;

    BuildType(String value) {
        mValue = value;
    }

    /**
     * Returns null for a null or unknown value.
     */
    public static BuildType fromValue(String value) {
        for (BuildType type : values()) {
            if (type.mValue.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
