/*
 * Carries one refill pick-up slot between screens as eleven public strings. Tag, CanBooking and
 * CanCancelBooking stay text and are not parsed here. Parceling and the Parcel constructor share
 * one fixed field order. Java serialization is also possible, because the class is Serializable.
 */
package tw.org.zalbeto.app.android.dataclass;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A refill pick-up that can be booked (Tag "0") or cancelled (Tag "1").
 * Screens put arrays of it with putSerializable and read them with getParcelableArrayExtra,
 * so it is both Serializable and Parcelable.
 */
public class CReadAvailableData implements Parcelable, Serializable {
    /**
     * All fields are nullable strings, and a null survives a Parcel round trip.
     */
    public String PickUpDate;
    public String PickUpPXCode;
    public String PickUpTimes;
    public String PickUpNoonNo;
    public String PatientName;
    public String PickUpDEPT;
    public String RegisterDate;
    public String Tag;
    public String MedNo;
    public String CanCancelBooking;
    public String CanBooking;

    /**
     * Leaves all fields null for the caller to set.
     */
    public CReadAvailableData() {
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public CReadAvailableData(Parcel in) {
        // Reads follow writeToParcel's order exactly; inserting a field in one method only would
        // misalign everything after it.
        PickUpDate = in.readString();
        PickUpPXCode = in.readString();
        PickUpTimes = in.readString();
        PickUpNoonNo = in.readString();
        PatientName = in.readString();
        PickUpDEPT = in.readString();
        RegisterDate = in.readString();
        Tag = in.readString();
        MedNo = in.readString();
        CanCancelBooking = in.readString();
        CanBooking = in.readString();
    }

    /**
     * The framework looks up this static field by name to rebuild objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<CReadAvailableData> CREATOR = new Parcelable.Creator<CReadAvailableData>() {

        @Override
        public CReadAvailableData createFromParcel(Parcel in) {
            return new CReadAvailableData(in);
        }

        @Override
        public CReadAvailableData[] newArray(int size) {
            // The array comes back empty of objects; the framework fills each slot.
            return new CReadAvailableData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The order here is the contract the Parcel constructor relies on; the flag is ignored.
        parcel.writeString(PickUpDate);
        parcel.writeString(PickUpPXCode);
        parcel.writeString(PickUpTimes);
        parcel.writeString(PickUpNoonNo);
        parcel.writeString(PatientName);
        parcel.writeString(PickUpDEPT);
        parcel.writeString(RegisterDate);
        parcel.writeString(Tag);
        parcel.writeString(MedNo);
        parcel.writeString(CanCancelBooking);
        parcel.writeString(CanBooking);
    }
}
