/*
 * Title, URL and child entries of the same kind, forming a tree that can travel between Android
 * components as a Parcelable. writeToParcel writes title, URL, then the child array. The Parcel
 * constructor must read them back in that same order. CREATOR is the hook Android uses to rebuild
 * instances.
 */
package tw.org.zalbeto.app.android.dataclass;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class CGetAppStaticInfo implements Parcelable {
    public String ContentTitle;
    public String URL;
    /**
     * Null after the no-argument constructor, so code reading children must allow for no array.
     */
    public Parcelable[] SubCategory;


    public CGetAppStaticInfo() {
        ContentTitle = "";
        URL = "";
        SubCategory = null;
    }

    public CGetAppStaticInfo(Parcel inParcel) {
        ContentTitle = inParcel.readString();
        URL = inParcel.readString();
        // Reads with this class's class loader so that nested CGetAppStaticInfo entries in the
        // array can be rebuilt.
        SubCategory = inParcel.readParcelableArray(CGetAppStaticInfo.class.getClassLoader());


        String TAG = "";
        Log.v(TAG, "");
    }

    public static final Parcelable.Creator<CGetAppStaticInfo> CREATOR = new Parcelable.Creator<CGetAppStaticInfo>() {

        @Override
        public CGetAppStaticInfo createFromParcel(Parcel inParcel) {
            return new CGetAppStaticInfo(inParcel);
        }

        @Override
        public CGetAppStaticInfo[] newArray(int inSize) {
            return new CGetAppStaticInfo[inSize];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(ContentTitle);
        parcel.writeString(URL);
        parcel.writeParcelableArray(SubCategory, 0);
    }


}
