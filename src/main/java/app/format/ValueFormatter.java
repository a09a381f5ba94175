package app.format;

import com.elvishew.xlog.formatter.Formatter;

/**
 * Formats one value (a thread, say) as the text that a log line carries.
 */
public interface ValueFormatter<T> extends Formatter<T> {
}
