/*
 * Parcelable, cloneable postal address with a label and an editable flag. isValid requires all six
 * strings to be non-empty. compareTo only tests equality, returning 0 when the six strings match
 * and -1 otherwise, so it never returns a positive value. clone copies each field into a fresh
 * Address.
 */
package com.pelbevik.android.common.rest.model;

import android.os.Parcelable;

/**
 * Address model
 */

public class Address implements Parcelable, Comparable<Address>, Cloneable{

    public String label;
    public String num;
    public String street;
    public String city;
    public String zipcode;
    public String country;
    public boolean editable;

    /**
     * A new address is editable; its strings stay null until set, so isValid returns false.
     */
    public Address() {
        editable = true;
    }

    public Address(android.os.Parcel in) {
        label = in.readString();
        num = in.readString();
        street = in.readString();
        city = in.readString();
        zipcode = in.readString();
        country = in.readString();
        // Field order here mirrors writeToParcel; editable travels as 1 or 0.
        editable = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(num);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(zipcode);
        dest.writeString(country);
        dest.writeInt(editable ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Address createFromParcel(android.os.Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Checks fields in order and stops at the first null or empty one; for example, an empty
     * zipcode returns false whatever country holds.
     */
    public boolean isValid() {
        if (label == null || label.length() <= 0) {
            return false;
        }
        if (num == null || num.length() <= 0) {
            return false;
        }
        if (street == null || street.length() <= 0) {
            return false;
        }
        if (city == null || city.length() <= 0) {
            return false;
        }
        if (zipcode == null || zipcode.length() <= 0) {

            return false;
        }
        if (country  == null || country.length() <= 0) {

            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Address another) {
        // A null argument gives -1 instead of throwing.
        if (another == null) {
            return -1;
        }
        // This object's fields are the receivers, so a null field here throws
        // NullPointerException, while a null field on another just compares unequal; editable is
        // not compared.
        if (label.equals(another.label) &&
                num.equals(another.num) &&
                street.equals(another.street) &&
                city.equals(another.city) &&
                zipcode.equals(another.zipcode) &&
                country.equals(another.country)) {
            return 0;
        }
        return -1;
    }

    @Override
    public Address clone() throws CloneNotSupportedException {
        Address newAddress = new Address();

        if (!(this instanceof Cloneable)) {
            throw new CloneNotSupportedException("Address does not implement Cloneable");
        }
        // String references are shared; strings are immutable, so setting a field on one address
        // does not affect the other.
        newAddress.label = label;
        newAddress.num = num;
        newAddress.street = street;
        newAddress.city = city;
        newAddress.zipcode = zipcode;
        newAddress.country = country;
        newAddress.editable = editable;
        return newAddress;
    }
}
