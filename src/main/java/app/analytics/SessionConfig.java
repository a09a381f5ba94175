/*
 * Holds the foreground and background session timeouts of one tracker, defaulting to 30 and 60.
 * initTracker reads them as seconds when it builds the SessionBuilder.
 */
package app.analytics;

import java.util.Map;

public class SessionConfig {

    public Integer foregroundTimeout;
    public Integer backgroundTimeout;

    public final static Integer defaultForegroundTimeout = 30;
    public final static Integer defaultBackgroundTimeout = 60;

    public SessionConfig(Map<String, Object> configuration){
        readConfig(configuration);
    }

    public void refresh(Map<String, Object> configuration){
        readConfig(configuration);
    }

    /**
     * Each refresh rereads both keys, so a key left out of the map returns to its default.
     */
    public final void readConfig(Map<String, Object> configuration){
        foregroundTimeout = (Integer) configuration.getOrDefault("foregroundTimeout", defaultForegroundTimeout);
        backgroundTimeout = (Integer) configuration.getOrDefault("backgroundTimeout", defaultBackgroundTimeout);
    }
}
