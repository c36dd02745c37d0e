/*
 * Lists user categories, each bound to a fixed short code from 0 for NONE to 5 for PREFERENCES,
 * returned by getValue.
 */
package com.pelbevik.android.common.user;

public enum UserCategory
{
    NONE        ((short)0),
    ACCOUNT     ((short)1),
    UDID        ((short)2),
    MAILBOX     ((short)3),
    STATUSBOX   ((short)4),
    PREFERENCES ((short)5);

    private short mValue;
    UserCategory(short value) { mValue = value; }
    public short getValue() { return mValue; }
}
