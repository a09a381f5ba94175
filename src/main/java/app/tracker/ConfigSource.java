package app.tracker;

import app.network.EmitMethod;

/**
 * Where a tracker sends its events, and with which HTTP method.
 */
public class ConfigSource {
    public final String collectorUri;
    public final EmitMethod method;

    public ConfigSource(String collectorUri, EmitMethod method) {
        this.collectorUri = collectorUri;
        this.method = method;
    }
}
