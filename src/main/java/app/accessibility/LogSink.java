package app.accessibility;

/**
 * The interface Log sink.
 */
public interface LogSink {

    /**
     * Log.
     *
     * @param level   the level
     * @param tag     the tag
     * @param message the message
     */
    void write(String level, String tag, String message);

}
