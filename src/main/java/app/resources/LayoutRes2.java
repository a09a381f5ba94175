package app.resources;

import com.velsatro.scanner.R;

/**
 * Layout resource IDs. The type byte is 0x03, and the two entries are adjacent.
 */
public final class LayoutRes2 {

  public static int layout1 = 0x7f030027;
  public static int layout2 = 0x7f030028;

  // Named layouts, read from the generated R.
  public static int fragment_launch_market_process = R.layout.fragment_launch_market_process;
}
