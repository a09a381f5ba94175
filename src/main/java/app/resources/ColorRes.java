package app.resources;

/**
 * Color resource IDs, with type byte 0x06. The fields are not final, so any code can reassign them
 * at run time.
 */
public final class ColorRes {

  public static int color1 = 0x7f060023;
  public static int color2 = 0x7f060032;
  public static int color3 = 0x7f060033;
  public static int color4 = 0x7f06003d;
  public static int color5 = 0x7f060043;
  public static int color6 = 0x7f060046;
  public static int color7 = 0x7f06004b;
  public static int color8 = 0x7f06004d;
  public static int color9 = 0x7f06004f;
  public static int color10 = 0x7f06008b;
  public static int color11 = 0x7f060337;
}
