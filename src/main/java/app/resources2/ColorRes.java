/*
 * Exposes three numbered int values as static, non-final fields.
 */
package app.resources2;

public final class ColorRes {
    public static int COLOR_1 = 2131099703;
    public static int COLOR_2 = 2131099709;
    public static int COLOR_3 = 2131099727;
}
