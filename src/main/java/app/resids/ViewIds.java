/*
 * Exposes 114 public static int fields: sixty-one set from fixed literals in three lettered
 * series, and fifty-three copied from R.id when the class first initializes. Nothing here computes
 * anything. Because none of the fields is final, any code can reassign one, and readers see the
 * current value instead of a copy inlined at compile time.
 */
package app.resids;

import com.velsatro.scanner.R;

public final class ViewIds {
  /**
   * The upper series values increase from A through Z. They are plain literals, so they do not
   * track R and keep their values whatever the resources hold.
   */
  public static int viewIdUpperA = 2131297055;

  public static int viewIdUpperB = 2131297057;

  public static int viewIdUpperC = 2131297060;

  public static int viewIdUpperD = 2131297062;

  public static int viewIdUpperE = 2131297063;

  public static int viewIdUpperF = 2131297064;

  public static int viewIdUpperG = 2131297067;

  public static int viewIdUpperH = 2131297068;

  public static int viewIdUpperI = 2131297071;

  public static int viewIdUpperJ = 2131297091;

  public static int viewIdUpperK = 2131297141;

  public static int viewIdUpperL = 2131297179;

  public static int viewIdUpperM = 2131297185;

  public static int viewIdUpperN = 2131297204;

  public static int viewIdUpperO = 2131297278;

  public static int viewIdUpperP = 2131297296;

  public static int viewIdUpperQ = 2131297298;

  public static int viewIdUpperR = 2131297303;

  public static int viewIdUpperS = 2131297334;

  public static int viewIdUpperT = 2131297351;

  public static int viewIdUpperU = 2131297401;

  public static int viewIdUpperV = 2131297403;

  public static int viewIdUpperW = 2131297407;

  public static int viewIdUpperX = 2131297415;

  public static int viewIdUpperY = 2131297421;

  public static int viewIdUpperZ = 2131297426;

  /**
   * The lower series also rises from A to Z, and every value in it is below those of the upper
   * series.
   */
  public static int viewIdLowerA = 2131296318;

  public static int viewIdLowerB = 2131296364;

  public static int viewIdLowerC = 2131296467;

  public static int viewIdLowerD = 2131296469;

  public static int viewIdLowerE = 2131296480;

  public static int viewIdLowerF = 2131296522;

  public static int viewIdLowerG = 2131296531;

  public static int viewIdLowerH = 2131296533;

  public static int viewIdLowerI = 2131296543;

  public static int viewIdLowerJ = 2131296553;

  public static int viewIdLowerK = 2131296558;

  public static int viewIdLowerL = 2131296559;

  public static int viewIdLowerM = 2131296560;

  public static int viewIdLowerN = 2131296561;

  public static int viewIdLowerO = 2131296565;

  public static int viewIdLowerP = 2131296566;

  public static int viewIdLowerQ = 2131296567;

  public static int viewIdLowerR = 2131296569;

  public static int viewIdLowerS = 2131296686;

  public static int viewIdLowerT = 2131296719;

  public static int viewIdLowerU = 2131296721;

  public static int viewIdLowerV = 2131296803;

  public static int viewIdLowerW = 2131296813;

  public static int viewIdLowerX = 2131296815;

  public static int viewIdLowerY = 2131296921;

  public static int viewIdLowerZ = 2131296922;

  /**
   * The suffixed fields continue the lower series past Z with values larger than any field above,
   * still as fixed literals.
   */
  public static int viewIdLowerA0 = 2131297592;

  public static int viewIdLowerB0 = 2131297593;

  public static int viewIdLowerC0 = 2131297809;

  public static int viewIdLowerD0 = 2131297934;

  public static int viewIdLowerE0 = 2131297936;

  public static int viewIdLowerF0 = 2131297938;

  public static int viewIdLowerG0 = 2131297940;

  public static int viewIdLowerH0 = 2131297942;

  public static int viewIdLowerI0 = 2131298000;

  // Named resources, read from the generated R.
  public static int accountLoginTab = R.id.accountLoginTab;
  /**
   * Each field reads the R.id entry of the same name, so removing or renaming that id in the
   * resources stops this class from compiling until the field is changed to match.
   */
  public static int actionBar = R.id.actionBar;
  /**
   * actionBar above and action_bar here read two separate R.id entries whose names differ only in
   * case and underscore, so they are distinct fields, not duplicates.
   */
  public static int action_bar = R.id.action_bar;
  public static int backButton = R.id.backButton;
  public static int btn_send_code = R.id.btn_send_code;
  public static int btn_submit = R.id.btn_submit;
  public static int cancel_button = R.id.cancel_button;
  public static int closeButton = R.id.closeButton;
  public static int codeEdit = R.id.codeEdit;
  public static int code_error = R.id.code_error;
  public static int edit_name_layout = R.id.edit_name_layout;
  public static int emailEdit = R.id.emailEdit;
  public static int et_code = R.id.et_code;
  public static int et_name = R.id.et_name;
  public static int et_nickname = R.id.et_nickname;
  public static int et_phone = R.id.et_phone;
  public static int exitLogin = R.id.exitLogin;
  public static int fragmentContainer = R.id.fragmentContainer;
  public static int iv_avatar = R.id.iv_avatar;
  public static int iv_edit = R.id.iv_edit;
  public static int layout_container = R.id.layout_container;
  public static int loadingLayout = R.id.loadingLayout;
  public static int loginButton = R.id.loginButton;
  public static int loginCard = R.id.loginCard;
  public static int menu_icon = R.id.menu_icon;
  public static int moreItemsMainLayout = R.id.moreItemsMainLayout;
  public static int nav_host_fragment = R.id.nav_host_fragment;
  /**
   * option1 and option2 read different R.id entries from option_button1 and option_button2 further
   * down.
   */
  public static int option1 = R.id.option1;
  public static int option2 = R.id.option2;
  public static int option_button1 = R.id.option_button1;
  public static int option_button2 = R.id.option_button2;
  public static int passwordEdit = R.id.passwordEdit;
  public static int phoneLoginTab = R.id.phoneLoginTab;
  public static int phone_error = R.id.phone_error;
  public static int privacyCheck = R.id.privacyCheck;
  public static int progressBar = R.id.progressBar;
  public static int refresh_layout = R.id.refresh_layout;
  public static int registerButton = R.id.registerButton;
  public static int registerText = R.id.registerText;
  public static int row_gender = R.id.row_gender;
  public static int row_phone = R.id.row_phone;
  public static int row_wechat = R.id.row_wechat;
  public static int send_error = R.id.send_error;
  public static int titleText = R.id.titleText;
  public static int tv_confirm = R.id.tv_confirm;
  public static int tv_gender = R.id.tv_gender;
  public static int tv_nickname = R.id.tv_nickname;
  public static int tv_phone = R.id.tv_phone;
  public static int tv_wechat = R.id.tv_wechat;
  public static int user_center_home = R.id.user_center_home;
  public static int usernameEdit = R.id.usernameEdit;
  public static int webViewContainer = R.id.webViewContainer;
  public static int wechatLoginButton = R.id.wechatLoginButton;

}
