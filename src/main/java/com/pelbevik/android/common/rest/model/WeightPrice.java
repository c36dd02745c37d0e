/*
 * Parcelable pair of weight and price strings, both empty in a new object.
 */
package com.pelbevik.android.common.rest.model;

import android.os.Parcelable;

public class WeightPrice implements Parcelable {

    public String weight;

    public String price;

    public WeightPrice() {
        weight = "";
        price = "";
    }

    /**
     * Reads in the order writeToParcel writes, weight then price; a null that was written comes
     * back as null.
     */
    public WeightPrice(android.os.Parcel in) {
        weight = in.readString();
        price = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(weight);
        dest.writeString(price);
    }

    /**
     * Lets Android rebuild single instances and arrays of WeightPrice from a parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public WeightPrice createFromParcel(android.os.Parcel in) {
            return new WeightPrice(in);
        }

        @Override
        public WeightPrice[] newArray(int size) {
            return new WeightPrice[size];
        }
    };
}
