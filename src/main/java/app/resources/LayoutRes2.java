package app.resources;

/**
 * Layout resource IDs. The type byte is 0x03, and the two entries are adjacent.
 */
public final class LayoutRes2 {

  public static int layout1 = 0x7f030027;
  public static int layout2 = 0x7f030028;
}
