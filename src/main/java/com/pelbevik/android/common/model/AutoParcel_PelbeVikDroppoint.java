/*
 * Immutable implementation of the droppoint model, whose six properties are all required and
 * non-null, with value equality, hashing and Android Parcel support. Instances come from the
 * nested Builder, which records the properties that have been set in a BitSet and fails in build()
 * until all six are set. It then hands the values to the null-checking constructor. writeToParcel
 * and the Parcel constructor use the same field order, and CREATOR rebuilds objects through that
 * constructor, so unparcelled values pass the same null checks.
 */
package com.pelbevik.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

final class AutoParcel_PelbeVikDroppoint extends PelbeVikDroppoint {
    private final Integer Id;
    private final String Name;
    private final String Address1;
    private final String Address2;
    private final String Address3;
    private final String Country;

    /**
     * Rejects each null argument in field order with a NullPointerException naming it; for
     * example, a null Country throws "Null Country". This non-null guarantee lets equals and
     * hashCode call methods on the fields without checks.
     */
    private AutoParcel_PelbeVikDroppoint(Integer Id, String Name, String Address1, String Address2, String Address3, String Country) {
        if (Id == null) {
            throw new NullPointerException("Null Id");
        }
        this.Id = Id;
        if (Name == null) {
            throw new NullPointerException("Null Name");
        }
        this.Name = Name;
        if (Address1 == null) {
            throw new NullPointerException("Null Address1");
        }
        this.Address1 = Address1;
        if (Address2 == null) {
            throw new NullPointerException("Null Address2");
        }
        this.Address2 = Address2;
        if (Address3 == null) {
            throw new NullPointerException("Null Address3");
        }
        this.Address3 = Address3;
        if (Country == null) {
            throw new NullPointerException("Null Country");
        }
        this.Country = Country;
    }

    @Override
    public Integer Id() {
        return Id;
    }

    @Override
    public String Name() {
        return Name;
    }

    @Override
    public String Address1() {
        return Address1;
    }

    @Override
    public String Address2() {
        return Address2;
    }

    @Override
    public String Address3() {
        return Address3;
    }

    @Override
    public String Country() {
        return Country;
    }

    @Override
    public String toString() {
        return "PelbeVikDroppoint{"
            + "Id=" + Id + ", "
            + "Name=" + Name + ", "
            + "Address1=" + Address1 + ", "
            + "Address2=" + Address2 + ", "
            + "Address3=" + Address3 + ", "
            + "Country=" + Country
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PelbeVikDroppoint) {
            PelbeVikDroppoint that = (PelbeVikDroppoint) o;
            // Compares against any PelbeVikDroppoint, not only this class. All fields are
            // non-null, so calling equals on them cannot throw.
            return (this.Id.equals(that.Id()))
                && (this.Name.equals(that.Name()))
                && (this.Address1.equals(that.Address1()))
                && (this.Address2.equals(that.Address2()))
                && (this.Address3.equals(that.Address3()))
                && (this.Country.equals(that.Country()));
        }
        // Reached for null and for objects of other types, since instanceof is false for both.
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by 1000003 and then XORs in each field hash in order, with int overflow
        // wrapping silently. With Id 5 the first step gives 1 * 1000003 = 1000003, and 1000003 XOR
        // 5 = 1000006. It hashes the same fields that equals compares, so equal objects hash
        // equally.
        int h = 1;
        h *= 1000003;
        h ^= this.Id.hashCode();
        h *= 1000003;
        h ^= this.Name.hashCode();
        h *= 1000003;
        h ^= this.Address1.hashCode();
        h *= 1000003;
        h ^= this.Address2.hashCode();
        h *= 1000003;
        h ^= this.Address3.hashCode();
        h *= 1000003;
        h ^= this.Country.hashCode();
        return h;
    }

    /**
     * Reads the six values in exactly the order writeToParcel writes them; changing either order
     * would swap fields or fail the casts.
     */
    private AutoParcel_PelbeVikDroppoint(Parcel in) {
        this((Integer) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so readValue can restore the Integer and the
        // Strings.
        dest.writeValue(Id);
        dest.writeValue(Name);
        dest.writeValue(Address1);
        dest.writeValue(Address2);
        dest.writeValue(Address3);
        dest.writeValue(Country);
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    /**
     * Used by Android to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AutoParcel_PelbeVikDroppoint> CREATOR
        = new Parcelable.Creator<AutoParcel_PelbeVikDroppoint>() {
        @Override
        public AutoParcel_PelbeVikDroppoint createFromParcel(Parcel in) {
            return new AutoParcel_PelbeVikDroppoint(in);
        }

        @Override
        public AutoParcel_PelbeVikDroppoint[] newArray(int size) {
            // Returns an array of nulls of the given size.
            return new AutoParcel_PelbeVikDroppoint[size];
        }
    };

    /**
     * Declared after CREATOR but used only when a parcel is read, by which point class
     * initialization has finished.
     */
    private static final ClassLoader CL = AutoParcel_PelbeVikDroppoint.class.getClassLoader();

    static final class Builder extends PelbeVikDroppoint.Builder {
        private Integer Id;
        private String Name;
        private String Address1;
        private String Address2;
        private String Address3;
        private String Country;
        /**
         * Bits 0 to 5 record which setters have run, in the same order as propertyNames in
         * build().
         */
        private final BitSet set$ = new BitSet();

        /**
         * Starts with no bits set, so every setter must be called before build().
         */
        Builder() {
        }

        /**
         * Copies all six values, so a builder made from an existing instance can build
         * immediately.
         */
        Builder(PelbeVikDroppoint source) {
            Id(source.Id());
            Name(source.Name());
            Address1(source.Address1());
            Address2(source.Address2());
            Address3(source.Address3());
            Country(source.Country());
        }

        @Override
        public PelbeVikDroppoint.Builder Id(Integer Id) {
            // Null is accepted and still marks the property as set; build() then fails with a
            // NullPointerException from the constructor rather than a missing-property error.
            this.Id = Id;
            set$.set(0);
            return this;
        }

        @Override
        public PelbeVikDroppoint.Builder Name(String Name) {
            this.Name = Name;
            set$.set(1);
            return this;
        }

        @Override
        public PelbeVikDroppoint.Builder Address1(String Address1) {
            this.Address1 = Address1;
            set$.set(2);
            return this;
        }

        @Override
        public PelbeVikDroppoint.Builder Address2(String Address2) {
            this.Address2 = Address2;
            set$.set(3);
            return this;
        }

        @Override
        public PelbeVikDroppoint.Builder Address3(String Address3) {
            this.Address3 = Address3;
            set$.set(4);
            return this;
        }

        @Override
        public PelbeVikDroppoint.Builder Country(String Country) {
            this.Country = Country;
            set$.set(5);
            return this;
        }

        @Override
        public PelbeVikDroppoint build() {
            // If only Id and Name were set, bits 0 and 1 are on and cardinality is 2, so the
            // message is "Missing required properties: Address1 Address2 Address3 Country".
            if (set$.cardinality() < 6) {
                String[] propertyNames = {"Id", "Name", "Address1", "Address2", "Address3", "Country"};
                StringBuilder missing = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    if (!set$.get(i)) {
                        missing.append(' ').append(propertyNames[i]);
                    }
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            PelbeVikDroppoint result = new AutoParcel_PelbeVikDroppoint(this.Id, this.Name, this.Address1, this.Address2, this.Address3, this.Country);
            return result;
        }
    }
}
