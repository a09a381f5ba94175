/*
 * Text variable that adds a separator mode to the base fields. The mode decides how getValues
 * splits the value. It is carried into the database entity by toProcessVariate and written to the
 * parcel after the base fields.
 */
package pcg.talkbackplus.shortcut.variate;

import android.os.Parcel;
import android.text.TextUtils;

import app.common.db.entity.VariateEntity;

public class StringVariate extends Variate {

    /**
     * 0 keeps the value whole, 1 splits on newlines and 2 splits on "@@"; any other number behaves
     * like 0.
     */
    public int separatorMode = 0;

    public StringVariate() {
        super();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public VariateEntity toProcessVariate() {
        // The base returns null unless scope is 1 or 2, so the mode is only set on an entity that
        // exists.
        VariateEntity variable = super.toProcessVariate();
        if (variable != null) {
            variable.setSeparatorMode(separatorMode);
        }
        return variable;
    }

    @Override
    public String[] getValues() {
        if (TextUtils.isEmpty(getValue())) {
            return new String[0];
        }

        // This replaces the base comma-and-whitespace split, so in mode 0 "a b, c" stays one
        // element. In mode 2 "a@@b@@" gives "a" and "b", because split drops trailing empty
        // strings.
        String separator = null;
        if (getSeparatorMode() == 1) {
            separator = "\n";
        } else if (getSeparatorMode() == 2) {
            separator = "@@";
        }

        if (separator != null) {
            return getValue().split(separator);
        } else {
            return new String[]{getValue()};
        }
    }

    public static String separatorLabel(int mode) {
        switch (mode) {
            case 0:
                return "无";
            case 1:
                return "换行符";
            case 2:
                return "@@";
            default:
                return "";
        }
    }

    public int getSeparatorMode() {
        return separatorMode;
    }

    public void setSeparatorMode(int separatorMode) {
        this.separatorMode = separatorMode;
    }

    public static final Creator<StringVariate> CREATOR = new Creator<StringVariate>() {
        @Override
        public StringVariate createFromParcel(Parcel in) {
            return new StringVariate(in);
        }

        @Override
        public StringVariate[] newArray(int size) {
            return new StringVariate[size];
        }
    };

    /**
     * separatorMode is written after the base fields, so a parcelled copy keeps its mode.
     */
    public StringVariate(Parcel in) {
        super(in);
        separatorMode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(separatorMode);
    }
}
