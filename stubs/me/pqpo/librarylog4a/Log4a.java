/*
 * Stand-in for the Log4a library's entry point (the library is not served): hands each record to
 * the logger that was set; without one, records are dropped.
 */
package me.pqpo.librarylog4a;

import android.util.Log;

import me.pqpo.librarylog4a.logger.Logger;

public class Log4a {
    private static Logger logger;

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void i(String tag, String msg) {
        Logger current = logger;
        if (current != null) {
            current.println(Log.INFO, tag, msg);
        }
    }
}
