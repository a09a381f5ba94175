package app.resids;

public final class StringIds {
  /**
   * String values are mutable static ints, read as they stand by callers.
   */
  public static int stringA = 2131951772;

  public static int stringB = 2131951773;

  public static int stringC = 2131952156;
}
