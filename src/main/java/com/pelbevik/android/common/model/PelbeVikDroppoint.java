/*
 * Abstract droppoint model exposing six property accessors and a builder contract. builder() and
 * create() both return instances of the generated implementation, which also supplies the
 * Parcelable methods.
 */
package com.pelbevik.android.common.model;

import android.os.Parcelable;

public abstract class PelbeVikDroppoint implements Parcelable {

    public abstract Integer Id();

    public abstract String Name();

    public abstract String Address1();

    public abstract String Address2();

    public abstract String Address3();

    public abstract String Country();

    public static abstract class Builder {
        public abstract Builder Id(Integer Id);
        public abstract Builder Name(String Name);
        public abstract Builder Address1(String Address1);
        public abstract Builder Address2(String Address2);
        public abstract Builder Address3(String Address3);
        public abstract Builder Country(String Country);
        public abstract PelbeVikDroppoint build();
    }

    /**
     * The parameters come in a different order from the setters, with country second. Every setter
     * is called, so build() never reports missing properties, but any null argument throws a
     * NullPointerException.
     */
    public static PelbeVikDroppoint create(Integer id, String country, String name, String address1, String address2, String address3) {
        return builder()
                .Id(id)
                .Country(country)
                .Name(name)
                .Address1(address1)
                .Address2(address2)
                .Address3(address3)
                .build();
    }

    /**
     * Each call returns a new, empty builder.
     */
    public static Builder builder() {
        return new AutoParcel_PelbeVikDroppoint.Builder();
    }
}
