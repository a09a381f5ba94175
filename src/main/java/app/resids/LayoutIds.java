/*
 * Exposes twenty-three public static int fields: twelve set from fixed literals and eleven copied
 * from R.layout when the class first initializes.
 */
package app.resids;

import com.velsatro.scanner.R;

public final class LayoutIds {
  /**
   * Unlike the fields copied from R below, these literals keep the same value whatever R holds.
   * None of the fields is final, so any code can reassign one, and readers get the current value
   * at run time rather than a copy fixed at compile time.
   */
  public static int layoutA = 2131492911;

  public static int layoutB = 2131492922;

  public static int layoutC = 2131492924;

  public static int layoutD = 2131492933;

  public static int layoutE = 2131492934;

  public static int layoutF = 2131493027;

  public static int layoutG = 2131493030;

  public static int layoutH = 2131493031;

  public static int layoutI = 2131493035;

  public static int layoutJ = 2131493043;

  public static int layoutK = 2131493044;

  public static int layoutL = 2131493177;

  // Named resources, read from the generated R.
  public static int activityLogin = R.layout.activity_login;
  public static int activityReport = R.layout.activity_report;
  public static int activity_update_phone = R.layout.activity_update_phone;
  public static int activity_user_center = R.layout.activity_user_center;
  public static int fragmentLogin = R.layout.fragment_login;
  public static int fragmentPhoneInput = R.layout.fragment_phone_input;
  public static int fragmentPhoneCodeCheck = R.layout.fragment_phone_code_check;
  public static int activityRegister = R.layout.activity_register;
  public static int fragment_user_info = R.layout.fragment_user_info;
  public static int fragment_user_name = R.layout.fragment_user_name;
  public static int geek_modify_profile_popup = R.layout.geek_modify_profile_popup;

}
