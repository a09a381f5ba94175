/*
 * Stand-in for Log4a's file formatter (the library is not served): "time level/tag: message".
 */
package me.pqpo.librarylog4a.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFileFormatter implements Formatter {
    private static final String LEVELS = "??VDIWEA";
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    @Override
    public synchronized String format(int logLevel, String tag, String msg) {
        char level = logLevel >= 0 && logLevel < LEVELS.length() ? LEVELS.charAt(logLevel) : '?';
        return dateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
    }
}
