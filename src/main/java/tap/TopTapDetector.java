/*
 * Detects TopTap through GyroRecognizer and, unlike TapSensorDetector, reports the tap as soon as
 * it is recognized. It also relays the recognizer's TapTap verdict, so TapController can flush the
 * TapTap detector.
 */
package tap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class TopTapDetector extends BaseSensorDetector {

    public GyroRecognizer sensorRecognizer;
    /**
     * 10 ms and 400 ms in nanoseconds.
     */
    public final long tapWindowNs = 10000000;
    public final long maxDurationNs = 400000000;
    public final int maxCount = 10;
    public int tapCount = 0;

    public TopTapDetector(Context context, DetectorListener detectorListener, int tapWindowMs) {
        super(context, detectorListener, tapWindowMs);
    }

    @Override
    public void startRecognizer() {
        sensorRecognizer = new GyroRecognizer(maxDurationNs, context.getAssets());
        sensorRecognizer.init();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        stillDetector.onSensorEvent(sensorEvent);
        if (stillDetector.checkStill(sensorEvent.timestamp) == -1) {
            if (this.listener != null) {
                this.listener.onStatic();
            }
        }

        windowDetector.onSensorEvent(sensorEvent);

        int type = sensorEvent.sensor.getType();
        // Only sensor types 10 and 4 reach the recognizer; all others return after the still and
        // window updates.
        switch (type) {
            case 10:
            case 4:
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                processSample(type, x, y, z, sensorEvent.timestamp);
                break;
            case 1:
            case 2:
            case 3:
            case 9:
            default:
                return;
        }
    }

    public final void processSample(int i, float x, float y, float z, long timestampNs) {
        sensorRecognizer.addSample(i, x, y, z, timestampNs, tapWindowNs, false);
        // A recognizeTapTap result of 2 is reported as a "TapTap" gesture before the TopTap check
        // runs on the same sample.
        if (sensorRecognizer.recognizeTapTap(timestampNs) == 2) {
            if (listener != null) {
                listener.onGestureRecognized(this, "TapTap");
            }
        }
        int windowResult = sensorRecognizer.recognizeTopTap(timestampNs);
        switch (windowResult) {
            case -1:
            case 0:
            default:
                // tapCount counts consecutive results of 1. A run longer than 10 that ends with
                // any non-2 result fires onSustainedMotion.
                if (tapCount > maxCount) {
                    if (listener != null)
                        listener.onSustainedMotion(this);
                }
                tapCount = 0;
                break;
            case 1:
                tapCount++;
                break;
            case 2:
                // Reports the gesture, which pauses recording in TapController, then the tap
                // itself, and resets only the still detector.
                if (listener != null){
                    listener.onGestureRecognized(this, "TopTap");
                    listener.onTapDetected(this);
                    stillDetector.reset();
                }

                tapCount = 0;
                break;

        }
    }
}
