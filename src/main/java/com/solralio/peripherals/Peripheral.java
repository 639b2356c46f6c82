/*
 * Base class for peripherals, carrying a type name and an id that are written to a Parcel in that
 * order and read back in the same order by CREATOR.
 */
package com.solralio.peripherals;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A peripheral of the peripheral service, sent across processes in the AIDL peripheral lists.
 * The type name ("SCANNER", "CASH_DRAWER") tells CREATOR which subclass to read back.
 */
public abstract class Peripheral implements Parcelable {
    private final String mType;
    private final int mId;

    Peripheral(String type, int id) {
        mType = type;
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type must be written first, because createFromParcel reads it first to choose the
        // subclass before reading the id.
        dest.writeString(mType);
        dest.writeInt(mId);
    }

    public static final Creator<Peripheral> CREATOR = new Creator<Peripheral>() {
        @Override
        public Peripheral createFromParcel(Parcel in) {
            String type = in.readString();
            int id = in.readInt();
            // Any type other than CASH_DRAWER, null included, is read back as a Scanner, so a new
            // subclass needs its own case here to survive a parcel.
            return "CASH_DRAWER".equals(type) ? new CashDrawer(id) : new Scanner(id);
        }

        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };
}
