package model;

/**
 * One fix from a location provider: the provider's name and when it arrived.
 */
public class LocationResultBase {
    public final String provider;
    public final long time;

    public LocationResultBase(String provider, long time) {
        this.provider = provider;
        this.time = time;
    }
}
