package app.pool;

// Tracing hooks; every call is a no-op.
public final class Trace {

    /**
     * Callers still evaluate the arguments even though nothing is recorded.
     */
    public static void log(String msg) {}

    public static void logWithValue(String prefix, Object value) {}

    public static void logWithValues(String prefix, Object value1, Object value2, Object value3) {}

    public static void marker() {}
}
