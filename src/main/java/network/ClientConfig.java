package network;

/**
 * What the RPA module's HTTP clients (AuthHttpClient, LogUploader) send about the app with each
 * request. The loader hands in its own; each getter left out gives the app's own value or none.
 */
public interface ClientConfig {
    default String getUid() {
        return null;
    }

    default String getCid() {
        return null;
    }

    default String getCidHash() {
        return null;
    }

    default String getDeviceId() {
        return null;
    }

    default int getVersionCode() {
        return 97;
    }

    default String getVersionName() {
        return "3.3.1";
    }

    default String getCommitHash() {
        return "3325ca9";
    }
}
