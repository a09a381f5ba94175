/*
 * Immutable pair of a result code and an optional Intent, made Parcelable so an activity-style
 * result can be passed across processes. toString shows the well-known result codes by name.
 */
package pcg.talkbackplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class OverlayResult implements Parcelable {

    public static final Creator<OverlayResult> CREATOR = new Creator<OverlayResult>() {
        @Override
        public OverlayResult createFromParcel(Parcel in) {
            return new OverlayResult(in);
        }

        @Override
        public OverlayResult[] newArray(int size) {
            return new OverlayResult[size];
        }
    };

    public final int resultCode;
    public final Intent data;

    /**
     * data may be null; it is written and read back as null.
     */
    public OverlayResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the int first, then the Intent.
     */
    public OverlayResult(Parcel in) {
        resultCode = in.readInt();
        data = in.readParcelable(Intent.class.getClassLoader());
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

    public Intent getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Maps -1 to "RESULT_OK" and 0 to "RESULT_CANCELED"; any other code becomes its decimal text,
     * so 1 gives "1".
     */
    public static String resultCodeToString(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";

            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";

            default:
                return String.valueOf(resultCode);
        }
    }

    @Override
    public String toString() {
        return "OverlayResult{" +
                "resultCode=" + resultCodeToString(resultCode) +
                ", data=" + data +
                '}';
    }
}
