package model;

/**
 * A position fix: latitude and longitude in degrees.
 */
public class LocationResult extends LocationResultBase {
    public final double latitude;
    public final double longitude;

    public LocationResult(String provider, long time, double latitude, double longitude) {
        super(provider, time);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
