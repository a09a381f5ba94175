package app.resources;

/**
 * Drawable resource IDs. The type byte is 0x02 in every entry.
 */
public final class DrawableRes2 {

  public static int drawable1 = 0x7f020000;
  public static int drawable2 = 0x7f020029;
  public static int drawable3 = 0x7f02002a;
  public static int drawable4 = 0x7f02002b;
}
