/*
 * Exposes style ids and a few other resource ids as public static ints: twenty-two integer
 * literals, followed by values copied from R when the class is initialised. No field is final, so
 * any reassignment is seen by every later reader.
 */
package app.resources;

import com.velsatro.scanner.R;

public final class StyleRes {

  /**
   * These literals are not read from R, so they keep their value if R's numbering changes. The
   * names style1 to style22 carry no resource name.
   */
  public static int style1 = 0x7f120000;
  public static int style2 = 0x7f120001;
  public static int style3 = 0x7f120002;
  public static int style4 = 0x7f120003;
  public static int style5 = 0x7f120006;
  public static int style6 = 0x7f120009;
  public static int style7 = 0x7f12000d;
  public static int style8 = 0x7f12000f;
  public static int style9 = 0x7f120010;
  public static int style10 = 0x7f120014;
  public static int style11 = 0x7f120015;
  public static int style12 = 0x7f120016;
  public static int style13 = 0x7f120019;
  public static int style14 = 0x7f120026;
  public static int style15 = 0x7f12002e;
  public static int style16 = 0x7f120037;
  public static int style17 = 0x7f12003a;
  public static int style18 = 0x7f12003b;
  public static int style19 = 0x7f120040;
  public static int style20 = 0x7f120041;
  public static int style21 = 0x7f120046;
  public static int style22 = 0x7f120049;

  // Named resources, read from the generated R.
  public static int Dialog2 = R.style.Dialog2;
  public static int LoadingDialog = R.style.LoadingDialog;
  /**
   * This id comes from R.xml, not R.style, even though it is in this class.
   */
  public static int contextLibPreferences = R.xml.context_lib_preferences;
  public static int defaultStyle = R.style.defaultStyle;
  public static int menu_popup_animation = R.style.menu_popup_animation;
  public static int popupStyle = R.style.popupStyle;
  public static int tabNormal = R.style.tabNormal;
  public static int tabSelected = R.style.tabSelected;
  public static int tabTextNormal = R.style.tabTextNormal;
  public static int tabTextSelected = R.style.tabTextSelected;
  public static int titleBarButton = R.style.titleBarButton;

  /**
   * These two ids come from R.raw, so they name raw resource files rather than styles.
   */
  public static int display_code_tree = R.raw.display_code_tree;
  public static int display_code_labels = R.raw.display_code_labels;
}
