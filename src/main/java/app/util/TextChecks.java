/*
 * Static checks on user-entered text: whether it is empty or holds whitespace, whether any
 * character falls in a set of code ranges treated as emoji, and whether it contains any character
 * from a fixed punctuation list. The methods are independent and keep no state.
 */
package app.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextChecks {
    /**
     * Null and "" both return true. Java's \s without flags matches only ASCII whitespace (space,
     * tab, newline, vertical tab, form feed and carriage return), so a full-width space is not
     * detected.
     */
    public static boolean isEmptyOrContainsSpace(String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }

        Matcher m = Pattern.compile("\\s").matcher(text);
        return m.find();
    }


    /**
     * 检测是否有emoji表情
     *
     */
    public static boolean containsEmoji(String source) {
        // Walks the string one UTF-16 char at a time. A null source throws, and an empty one
        // returns false.
        int len = source.length();

        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);

            // A high surrogate is decoded together with the following char into a supplementary
            // code point, which is then tested against a single range.
            if (codePoint >= 0xD800 && codePoint <= 0xDBFF) {
                //高字区
                if (i + 1 < len) {
                    // Combines a high and a low surrogate into one code point. The next char is
                    // read only when one exists, so a high surrogate in the last position is
                    // skipped.
                    int uc = (codePoint - 0xD800) * 0x400 + (source.charAt(i + 1) - 0xDC00) + 0x10000;
                    if (uc >= 0x1D000 && uc <= 0x1F77F) {
                        return true;
                    }
                }
            } else {
                // Any other char is tested against fixed BMP ranges and single values. The low
                // surrogate after a decoded high surrogate is also visited on the next pass, but
                // no range here covers 0xDC00–0xDFFF, so it never matches.
                if (codePoint >= 0x2100 && codePoint <= 0x27FF && codePoint != 0x263b) {
                    return true;
                } else if (codePoint >= 0x2B05 && codePoint <= 0x2b07) {
                    return true;
                } else if (codePoint >= 0x2934 && codePoint <= 0x2935) {
                    return true;
                } else if (codePoint >= 0x3297 && codePoint <= 0x3299) {
                    return true;
                } else if (codePoint == 0xa9 || codePoint == 0xae || codePoint == 0x303d || codePoint == 0x3030
                        || codePoint == 0x2b55 || codePoint == 0x2b1c || codePoint == 0x2b1b
                        || codePoint == 0x2b50 || codePoint == 0x231a) {
                    return true;
                }
                if (source.length() > 1) { // 单个字符，无需判断是否为emoji
                    // Also returns true when the next char is 0x20E3, whatever the current char
                    // is. The bound check keeps charAt(i + 1) inside the string.
                    if (i < (source.length() - 1) && source.charAt(i + 1) == 0x20e3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查字符串里面是否包含特殊字符
     */
    public static boolean hasNoSpecialChars(String str) {
        // The list includes the ASCII space and several full-width punctuation marks, so "a b"
        // returns false. True comes back only when no char of str is in the list, so an empty
        // string gives true.
        String filter = "~ !@#$%^&*()_+,./;'[]，。、；‘《》？：“|{}<>?:|";
        for (int i = 0; i < str.length(); i++) {
            // 获得每个字符
            if (filter.contains(str.substring(i, i + 1))) {
                return false;
            }
        }

        return true;
    }
}
