/*
 * Keeps one or more numbers in a variate value as a comma-joined string, with type code 1 passed
 * to the base. Text input is split on commas or whitespace and every token is parsed as a double.
 * The numbers are then rewritten in a normalized form. setStringValue normalizes through
 * storeDoubles and setValue through setDoubles, and each of those calls the matching base setter.
 * Empty input bypasses parsing and goes straight to the base setter.
 */
package app.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.velsatro.rpa.variate.Variate;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import app.api.NumberVariateApi;

@SuppressLint("ParcelCreator")
public class NumberVariate extends BaseVariate implements NumberVariateApi {
    public NumberVariate(int scope, String label, Variate base) {
        super(scope,label,base);
    }

    public NumberVariate(int scope, String label) {
        super(scope,label, 1);
    }

    @Override
    public boolean setStringValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // One unparsable token rejects the whole input and nothing is stored.
                String[] split = value.split("[,\\s]+");
                double[] doubles = new double[split.length];
                for (int i = 0; i < split.length; i++) {
                    doubles[i] = Double.parseDouble(split[i]);
                }
                storeDoubles(doubles);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return super.setStringValue(value);
        }
    }

    public void storeDoubles(double[] values) {
        if (values == null || values.length == 0) {
            super.setStringValue(null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The #.#### pattern rounds to four decimals and drops trailing zeros, and Locale.ROOT
        // keeps '.' as the decimal point. So 2.50 becomes "2.5", 3.0 becomes "3", and 0.333333
        // becomes "0.3333".
        NumberFormat d = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
        for (double value : values) {
            sb.append(d.format(value));
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        super.setStringValue(sb.toString());
    }

    @Override
    public double[] getDoubles() {
        try {
            // A null value throws inside the try and yields an empty array, as does any unparsable
            // token.
            String[] split = getValue().split("[,\\s]+");
            double[] doubles = new double[split.length];
            for (int i = 0; i < split.length; i++) {
                doubles[i] = Double.parseDouble(split[i]);
            }
            return doubles;
        } catch (Exception ignore) {
            return new double[0];
        }
    }

    @Override
    public void setDoubles(double[] values) {
        if (values == null || values.length == 0) {
            // A null or empty array clears the value rather than storing an empty string.
            super.setValue(null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        NumberFormat d = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
        for (double value : values) {
            sb.append(d.format(value));
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        super.setValue(sb.toString());
    }

    @Override
    public boolean setValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                String[] split = value.split("[,\\s]+");
                double[] doubles = new double[split.length];
                for (int i = 0; i < split.length; i++) {
                    doubles[i] = Double.parseDouble(split[i]);
                }
                // setDoubles calls super.setValue directly, so the normalized string isn't parsed
                // a second time by this override.
                setDoubles(doubles);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return super.setValue(value);
        }
    }

    @Override
    public boolean isValidValue(String string) {
        try {
            // Only checks that every token parses, so text such as NaN passes. A null string makes
            // this return false.
            String[] split = string.split("[,\\s]+");
            for (String s : split) {
                Double.parseDouble(s);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
