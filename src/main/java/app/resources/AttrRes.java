package app.resources;

/**
 * Attribute resource IDs. Each value follows the Android layout 0xPPTTEEEE: package 0x7f, type
 * byte 0x01.
 */
public final class AttrRes {

  public static int attr1 = 0x7f01000c;
  public static int attr2 = 0x7f01000d;
  public static int attr3 = 0x7f010035;
  public static int attr4 = 0x7f01003b;
}
