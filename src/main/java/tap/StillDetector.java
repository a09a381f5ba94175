package tap;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Watches whether the phone lies still after a recognised tap: once reset (a tap recognised), it
 * reports -1 a single time when no motion came for its whole window.
 */
public class StillDetector {
    /** Accelerometer change (m/s^2) or rotation (rad/s) that counts as motion. */
    public static final float MOTION = 0.5f;

    public final long windowNs;
    public final float[] baseline = new float[3];
    public boolean hasBaseline;
    public boolean armed;
    public long lastMotionNs = -1;

    public StillDetector(long windowNs) {
        this.windowNs = windowNs;
    }

    /**
     * The sample's motion: the accelerometer's distance from a slowly following baseline (gravity),
     * the magnitude for the gyroscope and linear acceleration, 0 for other sensors.
     */
    public static float motionOf(SensorEvent event, float[] baseline, boolean[] hasBaseline) {
        float[] v = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (!hasBaseline[0]) {
                    System.arraycopy(v, 0, baseline, 0, 3);
                    hasBaseline[0] = true;
                }
                float dx = v[0] - baseline[0], dy = v[1] - baseline[1], dz = v[2] - baseline[2];
                float motion = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (motion < MOTION) {
                    for (int i = 0; i < 3; i++) {
                        baseline[i] += 0.2f * (v[i] - baseline[i]);
                    }
                }
                return motion;
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            default:
                return 0;
        }
    }

    public void onSensorEvent(SensorEvent event) {
        boolean[] has = {hasBaseline};
        if (motionOf(event, baseline, has) >= MOTION || lastMotionNs < 0) {
            lastMotionNs = event.timestamp;
        }
        hasBaseline = has[0];
    }

    /** -1 once when the phone stayed still for the window since the last reset, else 0. */
    public int checkStill(long timestampNs) {
        if (armed && timestampNs - lastMotionNs >= windowNs) {
            armed = false;
            return -1;
        }
        return 0;
    }

    public void reset() {
        armed = true;
        lastMotionNs = -1;
    }
}
