/*
 * Exposes six public static int fields: three set from fixed literals and three copied from
 * R.drawable when the class first initializes.
 */
package app.resids;

import com.velsatro.scanner.R;

public final class DrawableIds {
  public static int drawableA = 2131230950;

  public static int drawableB = 2131231418;

  public static int drawableC = 2131231496;

  // Named resources, read from the generated R.
  public static int avatar = R.drawable.avatar;
  public static int dialog_background = R.drawable.dialog_background;
  public static int myFeedback = R.drawable.my_feedback;

}
