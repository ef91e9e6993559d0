/* A raw activity result, its result code and data, kept in a Bundle until it is delivered. */
package result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class HintHandlerInit implements Parcelable {
    public final int resultCode;
    public final Intent data;

    public HintHandlerInit(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }

    public static final Creator<HintHandlerInit> CREATOR = new Creator<HintHandlerInit>() {
        @Override
        public HintHandlerInit createFromParcel(Parcel in) {
            return new HintHandlerInit(in.readInt(), in.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public HintHandlerInit[] newArray(int size) {
            return new HintHandlerInit[size];
        }
    };
}
