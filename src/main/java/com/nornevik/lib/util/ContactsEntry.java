package com.nornevik.lib.util;

import android.os.Parcel;
import android.os.Parcelable;

// One contact address: key is the display name, value the phone number or e-mail.
public class ContactsEntry implements Parcelable {
    public String key;
    public String value;

    public static final Parcelable.Creator<ContactsEntry> CREATOR = new Parcelable.Creator<ContactsEntry>() {
        @Override
        public ContactsEntry createFromParcel(Parcel in) {
            ContactsEntry entry = new ContactsEntry();
            entry.key = in.readString();
            entry.value = in.readString();
            return entry;
        }

        @Override
        public ContactsEntry[] newArray(int size) {
            return new ContactsEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    /**
     * The address itself, so an auto-complete pick inserts it.
     */
    @Override
    public String toString() {
        return value;
    }
}
