package app.shortcut;

/**
 * Attribute resource ids. Each field must match the id generated for the app's resources.
 */
public final class ColorAttrIds {
    public static int attrIdOne = 2130771999;
    public static int attrIdTwo = 2130772000;
}
