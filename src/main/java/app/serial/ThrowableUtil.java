package app.serial;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders a throwable's stack trace, causes included, as text for Logger.
 */
final class ThrowableUtil {
  private ThrowableUtil() {
  }

  static String getStackTraceString(Throwable cause) {
    if (cause == null)
      return "";
    StringWriter out = new StringWriter();
    cause.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
