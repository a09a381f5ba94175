/*
 * Writes each log line as the message alone, dropping time, level and tag.
 */
package app.log;

import app.format.LineFormatter;

public class PlainLogFormatter implements LineFormatter {
    @Override
    public CharSequence formatLine(long timeMs, int logLevel, String tag, String log) {
        return log;
    }
}
