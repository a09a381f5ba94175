/*
 * Holds one decoded code (its type, corner points, text content and an optional bitmap) and can be
 * passed between processes as a Parcelable.
 */
package scanner;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class ScanResult implements Parcelable {
    public int codeType;
    public Point[] corners;
    public String content;
    public Bitmap bitmap;

    /**
     * Reads fields in the same order writeToParcel writes them: corners, then content. codeType
     * and bitmap are not parceled, so an unparcelled result has codeType 0 and a null bitmap.
     */
    public ScanResult(Parcel parcel) {
        this.corners = parcel.createTypedArray(Point.CREATOR);
        this.content = parcel.readString();
    }

    public ScanResult() {}

    public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel parcel) {
            return new ScanResult(parcel);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setCodeType(int type) {
        this.codeType = type;
    }

    public void setCorners(Point[] corners) {
        this.corners = corners;
    }

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedArray(corners, i);
        parcel.writeString(content);
    }

}
