package com.velsatro.shared.communicate;

/**
 * The sensors an action or context listens to.
 */
public enum SensorType {
    ACCELEROMETER,
    GYROSCOPE,
    PROXIMITY,
    LIGHT
}
