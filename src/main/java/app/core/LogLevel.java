package app.core;

/**
 * How much a tracker writes to logcat; VERBOSE logs every event it sends.
 */
public enum LogLevel {
    VERBOSE
}
