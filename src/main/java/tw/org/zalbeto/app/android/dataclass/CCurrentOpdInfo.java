package tw.org.zalbeto.app.android.dataclass;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Today's clinic or test information of one patient.
 * Screens put arrays of it with putSerializable and read them with getParcelableArrayExtra,
 * so it is both Serializable and Parcelable.
 */
public class CCurrentOpdInfo implements Parcelable, Serializable {
    public String AssignDate;
    public String BloodDateTime;
    public String BloodLink;
    public String ChartOrIdNo;
    public String ErrorMessage;
    public String Notice;
    public String StatusType;

    public CCurrentOpdInfo() {
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public CCurrentOpdInfo(Parcel in) {
        AssignDate = in.readString();
        BloodDateTime = in.readString();
        BloodLink = in.readString();
        ChartOrIdNo = in.readString();
        ErrorMessage = in.readString();
        Notice = in.readString();
        StatusType = in.readString();
    }

    public static final Parcelable.Creator<CCurrentOpdInfo> CREATOR = new Parcelable.Creator<CCurrentOpdInfo>() {

        @Override
        public CCurrentOpdInfo createFromParcel(Parcel in) {
            return new CCurrentOpdInfo(in);
        }

        @Override
        public CCurrentOpdInfo[] newArray(int size) {
            return new CCurrentOpdInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(AssignDate);
        parcel.writeString(BloodDateTime);
        parcel.writeString(BloodLink);
        parcel.writeString(ChartOrIdNo);
        parcel.writeString(ErrorMessage);
        parcel.writeString(Notice);
        parcel.writeString(StatusType);
    }
}
