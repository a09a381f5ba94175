/*
 * Exposes a single numbered int value as a static, non-final field.
 */
package app.resources2;

public final class StyleIds {
    public static int STYLE_1 = 2132017948;
}
