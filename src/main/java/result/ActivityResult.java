/* A raw activity result, its result code and data, kept in a Bundle until it is delivered. */
package result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the parcel order, so createFromParcel must read the int first
        // and then the Intent.
        dest.writeInt(resultCode);
        // A null data Intent is allowed: writeParcelable records the null, and readParcelable
        // returns null for it.
        dest.writeParcelable(data, flags);
    }

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel in) {
            // Uses Intent's class loader to rebuild the Intent that writeToParcel wrote.
            return new ActivityResult(in.readInt(), in.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
}
