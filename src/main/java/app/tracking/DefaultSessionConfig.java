/*
 * Session timeout settings that can defer to another SessionBuilder. Each getter returns the
 * fallback's value when a fallback is set and that side's disable flag is false; otherwise it
 * returns its own. The two flags work independently, so one side can follow the fallback while the
 * other keeps its local timeout.
 */
package app.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.tracker.SessionBuilder;

import java.util.concurrent.TimeUnit;

import app.util.TimeSpan;

public class DefaultSessionConfig extends SessionBuilder {
    @Nullable
    public SessionBuilder fallbackConfig;
    public boolean disableBackgroundFallback;
    public boolean disableForegroundFallback;
    public boolean enabled;

    /**
     * Initialize new {@link DefaultSessionConfig} with default 30 min timeouts.
     */
    public DefaultSessionConfig() {
        // These local 30-minute values apply only while no fallback is set, or while that side's
        // flag disables the fallback.
        this(new TimeSpan(30, TimeUnit.MINUTES), new TimeSpan(30, TimeUnit.MINUTES));
    }

    /**
     * Initialize new {@link DefaultSessionConfig} with custom foreground and background timeouts.
     *
     * @param foregroundTimeout Foreground timeout.
     * @param backgroundTimeout Background timeout.
     */
    public DefaultSessionConfig(@NonNull TimeSpan foregroundTimeout, @NonNull TimeSpan backgroundTimeout) {
        super(foregroundTimeout, backgroundTimeout);
    }

    @Override
    @NonNull
    public TimeSpan getForegroundTimeout() {
        if (this.fallbackConfig != null && !this.disableForegroundFallback) {
            return this.fallbackConfig.foregroundTimeout;
        }
        return this.foregroundTimeout;
    }

    @Override
    @NonNull
    public TimeSpan getBackgroundTimeout() {
        if (this.fallbackConfig != null && !this.disableBackgroundFallback) {
            return this.fallbackConfig.backgroundTimeout;
        }
        return this.backgroundTimeout;
    }
}
