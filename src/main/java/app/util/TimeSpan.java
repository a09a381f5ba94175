package app.util;

import java.util.concurrent.TimeUnit;

/**
 * A length of time in a given unit.
 */
public class TimeSpan {
    public final long value;
    public final TimeUnit unit;

    public TimeSpan(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(value);
    }
}
