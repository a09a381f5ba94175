package app.log;

/**
 * What LogManager writes into every log entry about this install: the device serial, the
 * environment (system description) and the build's commit hash.
 */
public interface InfoProvider {
    String getDeviceSerial();

    String getEnvironment();

    String getCommitHash();
}
