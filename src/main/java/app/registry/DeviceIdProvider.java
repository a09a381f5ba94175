package app.registry;

/**
 * The identifiers of this install and its user, as the Application hands them out.
 */
public interface DeviceIdProvider {
    String getDeviceIdString();

    String getAndroidId();

    String getAlternativeDeviceId();

    String getOldChannel();

    String getChannel();

    String getUid();
}
