/*
 * Stand-in for com.google.android.aidl.Codecs (play-services-basement, not served by Maven Central), the AIDL
 * parcel codecs used by referrer/ReferrerService: a Parcelable is written as a presence flag followed by its content.
 */
package com.google.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public final class Codecs {
    private Codecs() {
    }

    /** Reads a value written by {@link #writeParcelable}, or null when none was written. */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /** Writes the value, or only an absent flag when it is null. */
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
