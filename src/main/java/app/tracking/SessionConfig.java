/*
 * Reads foreground and background session timeouts, each declared never null.
 */
package app.tracking;

import androidx.annotation.NonNull;

import app.util.TimeSpan;

public interface SessionConfig {
    @NonNull
    TimeSpan getForegroundTimeout();

    @NonNull
    TimeSpan getBackgroundTimeout();
}
