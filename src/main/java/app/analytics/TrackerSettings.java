/*
 * Holds the tracker-level switches of one tracker: the app id, payload encoding, log level, which
 * contexts to attach and which events to track automatically. Values come from the configuration
 * map and fall back to the static defaults. initTracker passes them into a TrackerBuilder.
 */
package app.analytics;

import app.core.LogLevel;

import java.util.Map;

public class TrackerSettings {
    public String appId;
    public Boolean base64Config;
    public LogLevel logLevel;
    public Boolean sessionContext;
    public Boolean applicationContext;
    public Boolean platformContext;
    public Boolean geolocationContext;
    public Boolean screenContext;
    public Boolean screenviewTracking;
    public Boolean lifecycleTracking;
    public Boolean installTracking;
    public Boolean exceptionTracking;

    public static final Boolean defaultBase64Config = true;

    public static final LogLevel defaultLogLevel = LogLevel.VERBOSE;

    public static final Boolean defaultSessionContext = false;
    /**
     * The defaults chain off one another, so session and application contexts default to false.
     * Every later flag, from platform context to exception tracking, ends up true through
     * defaultBase64Config.
     */
    public static final Boolean defaultApplicationContext = defaultSessionContext;
    public static final Boolean defaultPlatformContext = defaultBase64Config;
    public static final Boolean defaultGeolocationContext = defaultPlatformContext;
    public static final Boolean defaultScreenContext = defaultGeolocationContext;
    public static final Boolean defaultScreenviewTracking = defaultScreenContext;
    public static final Boolean defaultLifecycleTracking = defaultScreenviewTracking;
    public static final Boolean defaultInstallTracking = defaultLifecycleTracking;
    public static final Boolean defaultExceptionTracking = defaultInstallTracking;

    public TrackerSettings(Map<String, Object> configuration) {
        readConfig(configuration);
    }

    public void refresh(Map<String, Object> configuration) {
        readConfig(configuration);
    }

    public final void readConfig(Map<String, Object> configuration) {
        // Three keys are spelled differently from their fields: "appid", "base64config" and
        // "loglevel". A camelCase key such as "appId" is not read, and the default applies.
        appId = (String) configuration.getOrDefault("appid", "YOUR_APP_ID");

        base64Config = (Boolean) configuration.getOrDefault("base64config", defaultBase64Config);

        logLevel = (LogLevel) configuration.getOrDefault("loglevel", defaultLogLevel);

        // Every field is reassigned on each call. So a refresh map missing a key resets that
        // setting to its default rather than keeping the earlier value.
        sessionContext = (Boolean) configuration.getOrDefault("sessionContext", defaultSessionContext);
        applicationContext = (Boolean) configuration.getOrDefault("applicationContext", defaultApplicationContext);
        platformContext = (Boolean) configuration.getOrDefault("platformContext", defaultPlatformContext);
        geolocationContext = (Boolean) configuration.getOrDefault("geolocationContext", defaultGeolocationContext);

        screenContext = (Boolean) configuration.getOrDefault("screenContext", defaultScreenContext);
        screenviewTracking = (Boolean) configuration.getOrDefault("screenviewTracking", defaultScreenviewTracking);

        lifecycleTracking = (Boolean) configuration.getOrDefault("lifecycleTracking", defaultLifecycleTracking);
        installTracking = (Boolean) configuration.getOrDefault("installTracking", defaultInstallTracking);

        exceptionTracking = (Boolean) configuration.getOrDefault("exceptionTracking", defaultExceptionTracking);

    }
}
