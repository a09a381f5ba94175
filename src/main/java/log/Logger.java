package log;

import android.util.Log;

/** Typed log records (e.g. an automation that failed), written to the system log. */
public class Logger {
    public static void log(String type, String tag, String message, String content) {
        Log.i(tag, type + " " + message + " " + content);
    }
}
