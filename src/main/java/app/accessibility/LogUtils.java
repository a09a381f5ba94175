package app.accessibility;

/**
 * The type Log utils.
 */
public class LogUtils {

    /**
     * Log debug long.
     *
     * @param tag the tag
     * @param str the str
     */
    public static void logDebugLong(String tag, String str) {
        emitChunked(str, line -> logDebug(tag, line));
    }

    /**
     * Log info long.
     *
     * @param tag the tag
     * @param str the str
     */
    public static void logInfoLong(String tag, String str) {
        emitChunked(str, line -> logInfo(tag, line));
    }

    /**
     * Gets the current thread name.
     *
     * @return the thread name
     */
    public static String getThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Log debug.
     *
     * @param tag  the tag
     * @param line the line
     */
    public static void logDebug(String tag, String line) {
        // The built text is discarded and line is never used, so nothing is written.
        new StringBuilder().append("[").append(getThreadName()).append("]").append(tag);
    }

    /**
     * Log info.
     *
     * @param tag  the tag
     * @param line the line
     */
    public static void logInfo(String tag, String line) {
        new StringBuilder().append("[").append(getThreadName()).append("]").append(tag);
    }

    /**
     * Log warn.
     *
     * @param tag  the tag
     * @param line the line
     */
    public static void logWarn(String tag, String line) {
        new StringBuilder().append("[").append(getThreadName()).append("]").append(tag);
    }

    /**
     * Splits the string into chunks of at most {@code index} characters and passes each to the consumer.
     *
     * @param str      the str
     * @param index    the chunk length
     * @param consumer the consumer
     */
    public static void emitChunks(String str, int index, ChunkConsumer consumer) {
        // A string no longer than index, including an empty one, goes to the consumer whole.
        if (str.length() > index) {
            consumer.accept(str.substring(0, index));
            String newStr = str.substring(index);
            // Recursion continues only while more than a full chunk remains; e.g. 8000 characters
            // at 3800 give chunks of 3800, 3800 and 400.
            if (str.length() - index > index) {
                // Each call takes one chunk, so a very long string deepens the stack once per
                // chunk.
                emitChunks(newStr, index, consumer);
            } else {
                consumer.accept(newStr);
            }
        } else {
            consumer.accept(str);
        }
    }

    /**
     * 按3800个字符分段输出.
     *
     * @param str      the str
     * @param consumer the consumer
     */
    public static void emitChunked(String str, ChunkConsumer consumer) {
        // At 3800 a 7600-character string gives exactly two chunks; a null string throws here.
        emitChunks(str, 3800, consumer);
    }

    /**
     * Log warn long.
     *
     * @param tag the tag
     * @param str the str
     */
    public static void logWarnLong(String tag, String str) {
        emitChunked(str, line -> logWarn(tag, line));
    }

    /**
     * Receives one chunk of a message.
     */
    public interface ChunkConsumer {
        void accept(String msg);
    }
}
