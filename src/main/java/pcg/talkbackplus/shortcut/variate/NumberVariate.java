/*
 * Numeric variable whose value may hold several numbers separated by commas or whitespace;
 * setValue rejects text if any token fails to parse as a number.
 */
package pcg.talkbackplus.shortcut.variate;

import android.os.Parcel;
import android.text.TextUtils;

public class NumberVariate extends Variate {

    public NumberVariate() {
        super();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean setValue(String value) {
        // Empty or null text clears the value without parsing.
        if (!TextUtils.isEmpty(value) && !isValidNumber(value)) {
            return false;
        }
        return super.setValue(value);
    }

    public boolean isValidNumber(String value) {
        try {
            // Splitting on runs of commas or spaces turns "1, 2.5 3" into three tokens that all
            // parse. " 1" yields a leading empty token, which parseDouble rejects.
            String[] tokens = value.split("[,\\s]+");
            for (String token: tokens) {
                Double.parseDouble(token);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final Creator<NumberVariate> CREATOR = new Creator<NumberVariate>() {
        @Override
        public NumberVariate createFromParcel(Parcel in) {
            return new NumberVariate(in);
        }

        @Override
        public NumberVariate[] newArray(int size) {
            return new NumberVariate[size];
        }
    };

    public NumberVariate(Parcel in) {
        super(in);
    }
}
