/*
 * Names the two transports, each with a numeric code and a lowercase label. from(String) accepts
 * the label or one display name per transport and returns null for anything else, including null
 * input; from(short) resolves a code, which BoxCommand.clone relies on to copy the transport.
 */
package com.pelbevik.android.common.box.command;

public enum
    Communication
{
    NFC ((short)0, "nfc"),
    BLE ((short)1, "ble");

    private short mCode;
    private String mLabel;

    Communication (short code, String label ) {

        this.mCode = code;
        this.mLabel = label;
    }

    public short
    getCode() {
        return mCode;
    }

    public String
    getLabel() {
        return mLabel;
    }

    public static Communication
    from (String value) {
        Communication result = null;
        if (value != null) {
            // Comparison is case-sensitive: "nfc" and "NFC" match, but "Nfc" or "BLE" return null.
            if (value.equals(Communication.NFC.getLabel()) || value.equals("NFC")) {
                result = Communication.NFC;
            }

            if (value.equals(Communication.BLE.getLabel()) || value.equals("Bluetooth")) {
                result = Communication.BLE;
            }
        }
        return result;
    }

    public static Communication
    from (short value) {
        Communication result = null;
        for (Communication src : Communication.values()) {
            if (value == src.getCode()) {
                result = src;
                break;
            }
        }
        return result;
    }
}
