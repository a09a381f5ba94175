/*
 * Caches the platform's line separator once, when the class initializes.
 */
package app.platform;

public class Newlines {
    public static String LINE_SEPARATOR = Platform.get().getLineSeparator();
}
