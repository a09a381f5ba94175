/*
 * Exposes five public static int fields: three set from fixed literals and two copied from
 * R.string when the class first initializes.
 */
package app.resids;

import com.velsatro.scanner.R;

public final class StringIds {
  public static int stringA = 2131951772;

  public static int stringB = 2131951773;

  public static int stringC = 2131952156;

  // Named resources, read from the generated R.
  public static int close_account_message = R.string.close_account_message;
  public static int close_account_prompt = R.string.close_account_prompt;

}
