package app.resources;

/**
 * A single resource ID with type byte 0x0f.
 */
public final class MiscRes {

  public static int misc1 = 0x7f0f0004;
}
