package app.resources;

import com.velsatro.scanner.R;

/**
 * A single resource ID with type byte 0x0f.
 */
public final class MiscRes {

  public static int misc1 = 0x7f0f0004;

  // Named resources, read from the generated R.
  public static int targeting = R.drawable.targeting;

}
