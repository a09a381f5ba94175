/*
 * Four static, non-final ints; StyleIds.STYLE_1 is a separate field holding another value.
 */
package app.resources2;

public final class StyleIds2 {
    public static int STYLE_1 = 2131951658;
    public static int STYLE_2 = 2131951659;
    public static int STYLE_3 = 2131951805;
    public static int STYLE_4 = 2131951806;
}
