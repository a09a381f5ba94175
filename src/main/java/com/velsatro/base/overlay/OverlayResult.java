/*
 * Carries a result code and an optional Intent back from a finished overlay and round-trips both
 * through a Parcel in a fixed order.
 */
package com.velsatro.base.overlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Result passed back to caller when an overlay launched with
 * {@link OverlayManager#launchOverlayWithResult}
 * finishes
 */
public class OverlayResult implements Parcelable {

    public final int resultCode;

    public final Intent data;

    public OverlayResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Reads fields in the order writeToParcel writes them, code then intent; changing one side
     * without the other corrupts unparceling.
     */
    public OverlayResult(Parcel in) {
        resultCode = in.readInt();
        data = in.readParcelable(Intent.class.getClassLoader());
    }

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

    public Intent getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    /**
     * Maps -1 to RESULT_OK and 0 to RESULT_CANCELED, the platform's values; any other code, e.g.
     * 5, prints as its number.
     */
    public static String resultCodeName(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            default:
                return String.valueOf(resultCode);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Uses resultCodeName, so e.g. code -1 with null data prints
        // OverlayResult{resultCode=RESULT_OK, data=null}.
        return "OverlayResult{" +
                "resultCode=" + resultCodeName(resultCode) +
                ", data=" + data +
                "}";
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }
}
