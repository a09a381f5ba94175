package tap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Base of the detectors that recognise taps on the phone's back from its motion sensors
 * (TapSensorDetector, TopTapDetector).
 */
public abstract class BaseSensorDetector {
    /** Whether the device has the accelerometer and gyroscope that the detectors read. */
    public static boolean isAvailable(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}
