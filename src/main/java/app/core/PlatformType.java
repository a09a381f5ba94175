package app.core;

/**
 * The device platform a tracker reports in each event's "p" field.
 */
public enum PlatformType {
    Mobile("mob");

    public final String value;

    PlatformType(String value) {
        this.value = value;
    }
}
