/*
 * Command kinds, each carrying the code BoxCommand writes big-endian as the first two bytes of
 * every payload. from(short) turns a code back into its constant, for example 7 into
 * RETRIEVE_HASH.
 */
package com.pelbevik.android.common.box.command;

public enum
    Type
{
    GET_STATUS              (  (short)0 ),
    OPEN_BOX                (  (short)1 ),
    GET_LOG                 (  (short)2 ),
    CHANGE_READING_KEY      (  (short)3 ),
    GET_LOG_BY_ID           (  (short)4 ),
    SET_AUTHORIZATION_TAG   (  (short)5 ),
    GET_AUTHORIZATION_TAG   (  (short)6 ),
    RETRIEVE_HASH           (  (short)7 ),
    CLEAR_DATABASE          (  (short)8 );

    private short mCode;

    Type(short code){
        this.mCode = code;
    }

    public static Type
    from (short code) {

        // Scans every constant without stopping early and returns null for codes outside 0 to 8.
        Type res = null;
        for (Type t : Type.values()) {
            if (t.getCode() == code) {
                res = t;
            }
        }
        return res;
    }

    public short
    getCode() {
        return mCode;
    }

    @Override
    public String
    toString() {
        return this.name();
    }
}
