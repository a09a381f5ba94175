package logging;

import android.util.Log;

/** Tagged log lines to the Android log; a message with arguments is a String.format pattern. */
public final class Logger {

    private Logger() {
    }

    static String text(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void verbose(String tag, String message, Object... args) {
        Log.v(tag, text(message, args));
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, text(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, text(message, args));
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
