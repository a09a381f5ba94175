/*
 * Holds a time-of-day variable stored as a 24-hour hours:minutes:seconds string. setValue checks
 * text and setTime formats a LocalTime; both end in the base setValue. Parcelling reuses the base
 * fields unchanged.
 */
package pcg.talkbackplus.shortcut.variate;

import android.os.Parcel;
import android.text.TextUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class TimeVariate extends Variate {
    public TimeVariate() {
        super();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean setValue(String value) {
        // Empty or null text clears the value. Seconds are required, so 08:30:00 passes, while
        // 08:30 is rejected and the previous value is kept.
        if (!TextUtils.isEmpty(value) && !isValidTime(value)) {
            return false;
        }
        return super.setValue(value);
    }

    public boolean isValidTime(String value) {
        try {
            LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm:ss"));
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public boolean setTime(LocalTime time) {
        try {
            // A null time clears the value instead of being formatted.
            if (time == null) {
                return super.setValue(null);
            }
            return super.setValue(time.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }catch (Exception e){
            return false;
        }
    }


    public static final Creator<TimeVariate> CREATOR =new Creator<TimeVariate>() {
        @Override
        public TimeVariate createFromParcel(Parcel in) {
            return new TimeVariate(in);
        }

        @Override
        public TimeVariate[] newArray(int size) {
            return new TimeVariate[size];
        }
    };

    public TimeVariate(Parcel in) {
        super(in);
    }
}
