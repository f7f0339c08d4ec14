/*
 * Carries one prescribed drug between screens as fifteen public string fields. The same object can
 * travel through a Parcel or through Java serialization. Parceling writes the fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. CREATOR is how Android
 * rebuilds single objects and arrays from a Parcel.
 */
package tw.org.zalbeto.app.android.dataclass;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One drug of a prescription, as the drug list service gives it.
 * Screens put arrays of it with putSerializable and read them with getParcelableArrayExtra,
 * so it is both Serializable and Parcelable.
 */
public class CDrugList implements Parcelable, Serializable {
    /**
     * Any field may be null; Parcel.writeString and readString carry a null through unchanged.
     */
    public String HOSPITALID;
    public String DEPT_NAME;
    public String DEPT_ID;
    public String ChineseName;
    public String Day;
    public String DosageForm;
    public String MedCode;
    public String ProductName;
    public String Time;
    public String Usage;
    public String UsageAndDosage;
    public String MMO_NO;
    public String MMODate;
    public String USER_NAME;
    public String ID_NUMBER;

    /**
     * The no-argument constructor leaves every field null until the caller fills it.
     */
    public CDrugList() {
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public CDrugList(Parcel in) {
        // The reads are positional, so a field added here must go at the same place in
        // writeToParcel; otherwise every later field would shift to the wrong name.
        HOSPITALID = in.readString();
        DEPT_NAME = in.readString();
        DEPT_ID = in.readString();
        ChineseName = in.readString();
        Day = in.readString();
        DosageForm = in.readString();
        MedCode = in.readString();
        ProductName = in.readString();
        Time = in.readString();
        Usage = in.readString();
        UsageAndDosage = in.readString();
        MMO_NO = in.readString();
        MMODate = in.readString();
        USER_NAME = in.readString();
        ID_NUMBER = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class, including arrays
     * read with getParcelableArrayExtra.
     */
    public static final Parcelable.Creator<CDrugList> CREATOR = new Parcelable.Creator<CDrugList>() {

        @Override
        public CDrugList createFromParcel(Parcel in) {
            return new CDrugList(in);
        }

        @Override
        public CDrugList[] newArray(int size) {
            // Returns an array of nulls; the framework fills it one entry at a time.
            return new CDrugList[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // Writes in the same order the Parcel constructor reads; the flag is not used.
        parcel.writeString(HOSPITALID);
        parcel.writeString(DEPT_NAME);
        parcel.writeString(DEPT_ID);
        parcel.writeString(ChineseName);
        parcel.writeString(Day);
        parcel.writeString(DosageForm);
        parcel.writeString(MedCode);
        parcel.writeString(ProductName);
        parcel.writeString(Time);
        parcel.writeString(Usage);
        parcel.writeString(UsageAndDosage);
        parcel.writeString(MMO_NO);
        parcel.writeString(MMODate);
        parcel.writeString(USER_NAME);
        parcel.writeString(ID_NUMBER);
    }
}
