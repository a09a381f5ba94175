/*
 * Parcelable carrier that writes its vibration effect as one nested Parcelable, so it can be
 * passed through Binder calls or Intent extras. The setter returns this, so calls can be chained.
 */
package pcg.talkbackplus;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;

/**
 * 反馈信息，目前只携带震动效果。
 */
public class FeedbackInfo implements Parcelable {

    public VibrationEffect vibrationEffect;

    public FeedbackInfo() {
    }

    /**
     * Must read fields in the same order writeToParcel writes them. A null effect is written and
     * read back as null.
     */
    public FeedbackInfo(Parcel src) {
        vibrationEffect = src.readParcelable(VibrationEffect.class.getClassLoader());
    }

    public VibrationEffect getVibrationEffect() {
        return vibrationEffect;
    }

    public FeedbackInfo setVibrationEffect(VibrationEffect vibrationEffect) {
        this.vibrationEffect = vibrationEffect;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(vibrationEffect, flags);
    }

    public static final Creator<FeedbackInfo> CREATOR = new Creator<FeedbackInfo>() {
        @Override
        public FeedbackInfo createFromParcel(Parcel source) {
            return new FeedbackInfo(source);
        }

        @Override
        public FeedbackInfo[] newArray(int size) {
            return new FeedbackInfo[size];
        }
    };
}
