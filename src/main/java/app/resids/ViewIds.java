package app.resids;

public final class ViewIds {
  /**
   * These values are plain mutable statics, read wherever they are used, and never checked against
   * the resources at runtime.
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
   * The lower-case group continues the same mutable int fields; their numeric order does not
   * follow the letter order.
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
   * Names with a 0 suffix follow the lower-case set; their values lie above every upper-case
   * entry.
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
}
