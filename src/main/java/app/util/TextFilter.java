package app.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for text fields: typed or pasted text that holds an emoji is dropped.
 */
public class TextFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (TextChecks.containsEmoji(source.subSequence(start, end).toString())) {
            return "";
        }
        return null;
    }
}
