package app.format;

import com.elvishew.xlog.flattener.Flattener2;

/**
 * One log record as the line that is written to the file.
 */
public interface LineFormatter extends Flattener2 {
    CharSequence formatLine(long timeMs, int logLevel, String tag, String log);

    @Override
    default CharSequence flatten(long timeMillis, int logLevel, String tag, String message) {
        return formatLine(timeMillis, logLevel, tag, message);
    }
}
