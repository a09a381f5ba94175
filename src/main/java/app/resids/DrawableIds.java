package app.resids;

public final class DrawableIds {
  /**
   * Fields are public and not final, so any code may reassign them at runtime.
   */
  public static int drawableA = 2131230950;

  public static int drawableB = 2131231418;

  public static int drawableC = 2131231496;
}
