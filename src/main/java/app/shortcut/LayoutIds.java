package app.shortcut;

/**
 * Layout resource ids. Each must match the generated id.
 */
public final class LayoutIds {
    public static int layoutMain = 2131493281;
    public static int layoutAlt = 2131493282;
}
