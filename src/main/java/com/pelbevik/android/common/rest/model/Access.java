/*
 * Parcelable holder of four permission flags plus a user's email, names and ids. Booleans travel
 * as the ints 1 or 0. Fields are read back in the same order they are written, so writeToParcel
 * and the parcel constructor must change together.
 */
package com.pelbevik.android.common.rest.model;

import android.os.Parcelable;

public class Access implements Parcelable {

    public boolean CanManage;
    public boolean CanOpen;
    public boolean CanReceive;
    public boolean CanSend;
    public String Email;
    public String FirstName;
    public String LastName;
    public String UserId;
    public int AccessId;

    /**
     * Defaults for a fresh object: only receiving is allowed, strings are empty and AccessId is
     * -1.
     */
    public Access() {
        CanManage = false;
        CanOpen = false;
        CanReceive = true; // Tous les utilisateurs quelque soit leur accès peuvent recevoir des colis
        CanSend = false;
        Email = "";
        FirstName = "";
        LastName = "";
        UserId = "";
        AccessId = -1;
    }

    /**
     * The defaults assigned first are all overwritten by the reads below; unlike the no-arg
     * constructor, CanReceive comes from the parcel, and readString returns null wherever null was
     * written.
     */
    public Access(android.os.Parcel in) {
        CanManage = false;
        CanOpen = false;
        CanReceive = false;
        CanSend = false;
        Email = "";
        FirstName = "";
        LastName = "";
        UserId = "";
        AccessId = -1;

        // Any int other than 1 reads as false.
        CanManage = in.readInt() == 1;
        CanOpen = in.readInt() == 1;
        CanReceive = in.readInt() == 1;
        CanSend = in.readInt() == 1;
        Email = in.readString();
        FirstName = in.readString();
        LastName = in.readString();
        UserId = in.readString();
        AccessId = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public Access createFromParcel(android.os.Parcel in)
        {
            return new Access(in);
        }

        public Access[] newArray(int size)
        {
            return new Access[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(CanManage ? 1 : 0);
        dest.writeInt(CanOpen ? 1 : 0);
        dest.writeInt(CanReceive ? 1 : 0);
        dest.writeInt(CanSend ? 1 : 0);
        dest.writeString(Email);
        dest.writeString(FirstName);
        dest.writeString(LastName);
        dest.writeString(UserId);
        dest.writeInt(AccessId);
    }
}
