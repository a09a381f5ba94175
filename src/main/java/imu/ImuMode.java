package imu;

import android.hardware.Sensor;

/** What an ImuRecorder records. */
public class ImuMode {
    /** The sensors that a recording takes its samples from. */
    public enum LocationProvider {
        /** Accelerometer, gyroscope and magnetometer. */
        CompleteIMU(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD);

        public final int[] sensorTypes;

        LocationProvider(int... sensorTypes) {
            this.sensorTypes = sensorTypes;
        }
    }
}
