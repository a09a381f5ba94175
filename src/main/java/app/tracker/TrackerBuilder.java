package app.tracker;

import app.core.LogLevel;
import app.core.PlatformType;

/**
 * What a tracker adds to its events. The screen and geolocation contexts and the four
 * autotracking switches are kept here; no pipeline of this app tracks screens, lifecycle,
 * installs or crashes by itself: the app sends those events itself.
 */
public class TrackerBuilder {
    public final String appId;
    public PlatformType devicePlatform = PlatformType.Mobile;
    public boolean base64Encoding = true;
    public LogLevel logLevel;
    public boolean sessionContext;
    public boolean applicationContext;
    public boolean platformContext;
    public boolean geoLocationContext;
    public boolean screenContext;
    public boolean screenViewAutotracking;
    public boolean lifecycleAutotracking;
    public boolean installAutotracking;
    public boolean exceptionAutotracking;

    public TrackerBuilder(String appId) {
        this.appId = appId;
    }

    public TrackerBuilder devicePlatform(PlatformType devicePlatform) {
        this.devicePlatform = devicePlatform;
        return this;
    }

    public TrackerBuilder base64Encoding(Boolean base64Encoding) {
        this.base64Encoding = base64Encoding;
        return this;
    }

    public TrackerBuilder logLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public TrackerBuilder sessionContext(Boolean sessionContext) {
        this.sessionContext = sessionContext;
        return this;
    }

    public TrackerBuilder applicationContext(Boolean applicationContext) {
        this.applicationContext = applicationContext;
        return this;
    }

    public TrackerBuilder platformContext(Boolean platformContext) {
        this.platformContext = platformContext;
        return this;
    }

    public TrackerBuilder geoLocationContext(Boolean geoLocationContext) {
        this.geoLocationContext = geoLocationContext;
        return this;
    }

    public TrackerBuilder screenContext(Boolean screenContext) {
        this.screenContext = screenContext;
        return this;
    }

    public TrackerBuilder screenViewAutotracking(Boolean screenViewAutotracking) {
        this.screenViewAutotracking = screenViewAutotracking;
        return this;
    }

    public TrackerBuilder lifecycleAutotracking(Boolean lifecycleAutotracking) {
        this.lifecycleAutotracking = lifecycleAutotracking;
        return this;
    }

    public TrackerBuilder installAutotracking(Boolean installAutotracking) {
        this.installAutotracking = installAutotracking;
        return this;
    }

    public TrackerBuilder exceptionAutotracking(Boolean exceptionAutotracking) {
        this.exceptionAutotracking = exceptionAutotracking;
        return this;
    }
}
