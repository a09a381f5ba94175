package app.tracker;

import app.util.TimeSpan;

/**
 * After how long without events a tracker starts a new session, in the foreground and in the
 * background.
 */
public class SessionBuilder {
    public final TimeSpan foregroundTimeout;
    public final TimeSpan backgroundTimeout;

    public SessionBuilder(TimeSpan foregroundTimeout, TimeSpan backgroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
        this.backgroundTimeout = backgroundTimeout;
    }
}
