/*
 * Plain mutable record of one sync attempt: a date value and whether it succeeded.
 */
package com.pelbevik.android.common.box;

public class BoxSyncHistory {
    public long date;
    public boolean succeed;
}
