package app.logger;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.Printer;

/**
 * The process-wide log that app.log.LogManager writes its JSON lines to, through xlog.
 */
public class Logger {

    /** Every level is passed on; LogManager filters by its own minLevel first. */
    public static void init(Printer printer) {
        XLog.init(LogLevel.ALL, printer);
    }

    public static void log(int level, String msg) {
        XLog.log(level, msg);
    }
}
