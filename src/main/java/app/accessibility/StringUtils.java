package app.accessibility;

/**
 * The type String utils.
 */
public class StringUtils {

    /**
     * Is empty boolean.
     *
     * @param charSequence the char sequence
     * @return the boolean
     */
    public static boolean isEmpty(CharSequence charSequence) {
        // Only null or zero length count as empty; whitespace does not.
        return charSequence == null || isEmptyString(charSequence.toString());
    }

    /**
     * Is empty string boolean.
     *
     * @param string the string
     * @return the boolean
     */
    public static boolean isEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Is not empty boolean.
     *
     * @param string the string
     * @return the boolean
     */
    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }

    /**
     * Null to empty string.
     *
     * @param content the content
     * @return the string
     */
    public static String nullToEmpty(CharSequence content) {
        if (content == null) return "";
        // The null check guards a CharSequence whose toString returns null.
        return content.toString() == null ? "" : content.toString();
    }
}
