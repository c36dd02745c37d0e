/*
 * Method-less marker that the parcel list fragment requires its host activity to implement.
 */
package com.pelbevik.android.pro;

interface ParcelListListener {
}
