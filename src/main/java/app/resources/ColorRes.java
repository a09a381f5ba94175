/*
 * Exposes color resource ids as public static ints: eleven integer literals, followed by values
 * copied from R.color when the class is initialised. None of the fields are final, so a
 * reassignment anywhere changes what every later reader gets. A field also keeps the value it was
 * given at initialisation rather than re-reading R.
 */
package app.resources;

import com.velsatro.scanner.R;

public final class ColorRes {

  /**
   * These literals are not read from R, so they stay fixed if R's numbering changes. Their
   * numbered names do not say which color each one is.
   */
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

  // Named resources, read from the generated R.
  public static int accent = R.color.accent;
  public static int action_text_color = R.color.action_text_color;
  public static int editableText = R.color.editableText;
  public static int highlight_text = R.color.highlight_text;
  public static int label_normal = R.color.label_normal;
  public static int label_selected = R.color.label_selected;
  public static int link_text = R.color.link_text;
  public static int markedInputText = R.color.markedInputText;
  public static int negativeButtonColor = R.color.negativeButtonColor;
  public static int pageBackground = R.color.pageBackground;
  /**
   * pageBackground and page_background read two separately named R.color entries, and so do
   * selectHighlightColor and selection_highlight. Editing one resource therefore leaves the other
   * field's color as it was.
   */
  public static int page_background = R.color.page_background;
  public static int permission_status_off = R.color.permission_status_off;
  public static int permission_status_on = R.color.permission_status_on;
  public static int positiveButtonColor = R.color.positiveButtonColor;
  public static int primary_text = R.color.primary_text;
  public static int searchButtonText = R.color.searchButtonText;
  public static int selectHighlightColor = R.color.selectHighlightColor;
  public static int selectTextColor = R.color.selectTextColor;
  public static int selection_highlight = R.color.selection_highlight;
  public static int selection_text = R.color.selection_text;
  public static int status_bar = R.color.status_bar;
  public static int tipTextColor = R.color.tipTextColor;
  public static int title_bar_background = R.color.title_bar_background;
  public static int voiceListenTint = R.color.voiceListenTint;

}
