/*
 * Gathers integer resource identifiers into public static fields: four fixed literals, then values
 * copied from the generated R class when this class is initialised, mostly styleable attribute
 * arrays paired with their index constants. No field is final, so any code can reassign one, and
 * every later reader then sees the new value instead of the R value.
 */
package app.resources;

import com.velsatro.scanner.R;

public final class AttrRes {

  /**
   * These four are integer literals rather than reads from R, so they keep their value even if R's
   * numbering changes. The names attr1 to attr4 carry no link to any resource name.
   */
  public static int attr1 = 0x7f01000c;
  public static int attr2 = 0x7f01000d;
  public static int attr3 = 0x7f010035;
  public static int attr4 = 0x7f01003b;

  // Named resources, read from the generated R.
  public static int[] LineDashView = R.styleable.LineDashView;
  /**
   * The int[] fields such as LineDashView hold the same array object that R holds, not a copy, so
   * writing into its elements would also change R's array. Each Name_attr int that follows is a
   * position in that array. It is the index to pass to a TypedArray getter after
   * obtainStyledAttributes has been called with the array, for example LineDashView_dashColor with
   * LineDashView.
   */
  public static int LineDashView_dashColor = R.styleable.LineDashView_dashColor;
  public static int LineDashView_dashGap = R.styleable.LineDashView_dashGap;
  public static int LineDashView_dashWidth = R.styleable.LineDashView_dashWidth;
  public static int LineDashView_orientation = R.styleable.LineDashView_orientation;
  public static int[] LoadingView = R.styleable.LoadingView;
  public static int LoadingView_radius = R.styleable.LoadingView_radius;
  public static int LoadingView_strokeColor = R.styleable.LoadingView_strokeColor;
  public static int LoadingView_strokeWidth = R.styleable.LoadingView_strokeWidth;
  public static int[] RoundBackChange = R.styleable.RoundBackChange;
  public static int RoundBackChange_backAlpha = R.styleable.RoundBackChange_backAlpha;
  public static int RoundBackChange_backColor = R.styleable.RoundBackChange_backColor;
  public static int[] StreamPrinterView = R.styleable.StreamPrinterView;
  public static int StreamPrinterView_animationDuration = R.styleable.StreamPrinterView_animationDuration;
  public static int StreamPrinterView_animationEnable = R.styleable.StreamPrinterView_animationEnable;
  public static int StreamPrinterView_animationResId = R.styleable.StreamPrinterView_animationResId;
  public static int StreamPrinterView_endLineStyle = R.styleable.StreamPrinterView_endLineStyle;
  public static int StreamPrinterView_endLineWordCount = R.styleable.StreamPrinterView_endLineWordCount;
  public static int StreamPrinterView_foldEnable = R.styleable.StreamPrinterView_foldEnable;
  public static int StreamPrinterView_iconHeight = R.styleable.StreamPrinterView_iconHeight;
  public static int StreamPrinterView_iconMargin = R.styleable.StreamPrinterView_iconMargin;
  public static int StreamPrinterView_iconTopOffset = R.styleable.StreamPrinterView_iconTopOffset;
  public static int StreamPrinterView_iconWidth = R.styleable.StreamPrinterView_iconWidth;
  public static int StreamPrinterView_printerEnable = R.styleable.StreamPrinterView_printerEnable;
  public static int StreamPrinterView_textColor = R.styleable.StreamPrinterView_textColor;
  public static int StreamPrinterView_textShowMaxLine = R.styleable.StreamPrinterView_textShowMaxLine;
  public static int StreamPrinterView_textSize = R.styleable.StreamPrinterView_textSize;
  public static int[] StrokeTextView = R.styleable.StrokeTextView;
  public static int StrokeTextView_strokeWidth = R.styleable.StrokeTextView_strokeWidth;
  /**
   * The EditTextView array pairs with EditTextView_showClear, which is its one index read here.
   */
  public static int[] EditTextView = R.styleable.EditTextView;
  public static int EditTextView_showClear = R.styleable.EditTextView_showClear;
  /**
   * These two are read from R.anim, unlike the styleable entries above them.
   */
  public static int finish_enter = R.anim.finish_enter;
  public static int finish_exit = R.anim.finish_exit;

}
