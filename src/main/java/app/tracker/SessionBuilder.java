package app.tracker;

import androidx.annotation.NonNull;

import app.tracking.SessionConfig;
import app.util.TimeSpan;

/**
 * After how long without events a tracker starts a new session, in the foreground and in the
 * background.
 */
public class SessionBuilder implements SessionConfig {
    public final TimeSpan foregroundTimeout;
    public final TimeSpan backgroundTimeout;

    public SessionBuilder(TimeSpan foregroundTimeout, TimeSpan backgroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
        this.backgroundTimeout = backgroundTimeout;
    }

    @Override
    @NonNull
    public TimeSpan getForegroundTimeout() {
        return foregroundTimeout;
    }

    @Override
    @NonNull
    public TimeSpan getBackgroundTimeout() {
        return backgroundTimeout;
    }
}
