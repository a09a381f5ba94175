/*
 * Holds a date variable whose value is a string in year/month/day form with slashes. setValue and
 * setDate both lead into the base setValue, after checking or formatting against the same pattern.
 * Parcelling reuses the base fields unchanged.
 */
package pcg.talkbackplus.shortcut.variate;

import android.os.Parcel;
import android.text.TextUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DateVariate extends Variate {
    public DateVariate() {
        super();
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean setValue(String value) {
        // Empty or null text skips the check, so it clears the value. The two-digit month and day
        // fields mean 2024/01/05 passes, while 2024/1/5 is rejected and the old value stays.
        if (!TextUtils.isEmpty(value) && !isValidDate(value)) {
            return false;
        }
        return super.setValue(value);
    }

    public boolean isValidDate(String value) {
        try {
            LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public boolean setDate(LocalDate date) {
        try {
            if (date == null) {
                return super.setValue(null);
            }
            return super.setValue(date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        }catch (Exception e){
            return false;
        }
    }

    public static final Creator<DateVariate> CREATOR =new Creator<DateVariate>() {
        @Override
        public DateVariate createFromParcel(Parcel in) {
            return new DateVariate(in);
        }

        @Override
        public DateVariate[] newArray(int size) {
            return new DateVariate[size];
        }
    };

    public DateVariate(Parcel in) {
        super(in);
    }
}
