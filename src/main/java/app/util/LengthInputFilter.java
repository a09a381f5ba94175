package app.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a decimal field to digits with one point and at most the given number of digits after
 * it: an edit that breaks this is refused.
 */
public class LengthInputFilter implements InputFilter {
    public final int decimalDigits;

    public LengthInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        if (!result.matches("\\d*(\\.\\d*)?")) {
            return "";
        }
        int point = result.indexOf('.');
        if (point >= 0 && result.length() - point - 1 > decimalDigits) {
            return "";
        }
        return null;
    }
}
