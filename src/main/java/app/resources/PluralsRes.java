package app.resources;

import com.velsatro.scanner.R;

/**
 * Plurals resource IDs, type byte 0x10. Entry 0x0006 is absent, so plurals7 is 0x7f100007, not 6.
 */
public final class PluralsRes {

  public static int plurals1 = 0x7f100000;
  public static int plurals2 = 0x7f100001;
  public static int plurals3 = 0x7f100002;
  public static int plurals4 = 0x7f100003;
  public static int plurals5 = 0x7f100004;
  public static int plurals6 = 0x7f100005;
  public static int plurals7 = 0x7f100007;
  public static int plurals8 = 0x7f100008;
  public static int plurals9 = 0x7f100009;
  public static int plurals10 = 0x7f10000a;

  // Named resources, read from the generated R.
  public static int marketHome = R.xml.market_home_graph;
  public static int tab_navigation = com.velsatro.scanner.R.xml.tab_navigation;

  // The tab host's navigation graph (res/xml, as aapt has no navigation type), read from the generated R.
}
