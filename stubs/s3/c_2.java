/*
 * Stand-in for the outside AIDL parcel codecs (not served by any registry) used by referrer/ReferrerService:
 * a Parcelable is written as a presence flag followed by its content.
 */
package s3;

import android.os.Parcel;
import android.os.Parcelable;

public final class c_2 {
    private c_2() {
    }

    /** Reads a value written by {@link #b}, or null when none was written. */
    public static <T extends Parcelable> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /** Writes the value, or only an absent flag when it is null. */
    public static void b(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
