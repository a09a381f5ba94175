/*
 * Static logging gate in which every call is ignored unless the shared enabled flag is set. Each
 * level helper funnels into log with a numeric type: debug 0, info 1, warn 2, error 3 and verbose
 * 5. log formats the message and returns a boolean, but writes nothing itself.
 */
package app.serial;

import java.util.Locale;

/**
 * @desc Logger
 *
 */
public final class Logger {
  static public boolean enabled;

  /**
   * Returns true only when logging is enabled and type is 0, 1, 2, 3 or 5, so type 4 or any other
   * value gives false. Formatting runs only with a non-null pattern and at least one argument, so
   * a pattern with no args never passes through String.format.
   */
  static public boolean log(int type, String pattern, Object... args) {
    if (!Logger.enabled)
      return false;

    if (null != pattern && null != args && args.length != 0) {
      String.format(Locale.US, pattern, args);  // formatted message is discarded
    }

    return 0 == type || 1 == type || 2 == type || 3 == type || 5 == type;
  }

  static public boolean debugFor(Class ownerClass, String pattern, Object... args) {
    // The class name is prefixed before formatting: the pattern "x=%d" with arg 7 becomes "[Owner]
    // x=%d", then "[Owner] x=7".
    return Logger.log(0, String.format(Locale.US, "[%s] %s", ownerClass.getSimpleName(), pattern), args);
  }

  static public boolean debug(String pattern, Object... args) {
    return Logger.log(0, pattern, args);
  }

  static public boolean warnThrowable(Throwable cause) {
    // Checks enabled first so the stack trace string is not built when logging is off.
    if (!Logger.enabled)
      return false;

    return Logger.log(2, ThrowableUtil.getStackTraceString(cause));
  }

  static public boolean infoFor(Class ownerClass, String pattern, Object... args) {
    return Logger.log(1, String.format(Locale.US, "[%s] %s", ownerClass.getSimpleName(), pattern), args);
  }

  static public boolean verbose(String pattern, Object... args) {
    return Logger.log(5, pattern, args);
  }

  static public boolean errorThrowable(Throwable cause) {
    if (!Logger.enabled)
      return false;

    return Logger.log(3, ThrowableUtil.getStackTraceString(cause));
  }

  static public boolean info(String pattern, Object... args) {
    return Logger.log(1, pattern, args);
  }

  static public boolean warn(String pattern, Object... args) {
    return Logger.log(2, pattern, args);
  }

  static public boolean error(String pattern, Object... args) {
    return Logger.log(3, pattern, args);
  }
}
