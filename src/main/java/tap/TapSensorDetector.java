/*
 * Detects TapTap in two stages. AccelRecognizer classifies each sample, and a recognized gesture
 * only arms pendingTap. The tap is reported once the base class's window detector later returns 1,
 * unless a -1 drops it first.
 */
package tap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Build;

public class TapSensorDetector extends BaseSensorDetector {

    public AccelRecognizer sensorRecognizer;
    /**
     * 2.5 ms and 160 ms, in nanoseconds to match SensorEvent timestamps.
     */
    public final long tapWindowNs = 2500000;
    public final long maxDurationNs = 160000000;
    public final int maxCount = 50;
    public boolean enabled = true;

    public boolean gotSignal = false;

    public boolean pendingTap = false;

    public int stillCount = 0;

    public TapSensorDetector(Context context, DetectorListener detectorListener, int tapWindowMs) {
        super(context, detectorListener, tapWindowMs);
    }

    @Override
    public void startRecognizer() {
        sensorRecognizer = new AccelRecognizer(maxDurationNs, context.getAssets(), Build.MODEL);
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
        // A still result of -1 calls onStatic, which makes TapController upload a "Static" report.
        if (stillDetector.checkStill(sensorEvent.timestamp) == -1) {
            if (this.listener != null) {
                this.listener.onStatic();
            }
        }
        windowDetector.onSensorEvent(sensorEvent);
        // This check runs before processSample, so a gesture armed on this event can only be
        // reported on a later one.
        switch (windowDetector.checkWindow(sensorEvent.timestamp)) {
            case -1:
                pendingTap = false;
                break;
            case 0:
            default:
                break;
            case 1:
                gotSignal = true;
                break;
        }
        if (pendingTap && enabled && gotSignal) {
            listener.onTapDetected(this);
            pendingTap = false;
            gotSignal = false;
        }

        int type = sensorEvent.sensor.getType();
        // Only sensor types 1 and 4 reach the recognizer; other types only feed the still and
        // window detectors.
        switch (type) {
            case 1:
            case 4:
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                processSample(type, x, y, z, sensorEvent.timestamp);
                break;
            case 2:
            case 3:
            default:
        }
    }

    public final void processSample(int i, float x, float y, float z, long timestampNs) {
        sensorRecognizer.addSample(i, x, y, z, timestampNs, tapWindowNs, false);
        int windowResult = sensorRecognizer.recognize(timestampNs);
        switch (windowResult) {
            case -1:
            case 0:
            default:
                // stillCount counts consecutive results of 1. When a run longer than 50 ends with
                // any non-2 result, onSustainedMotion fires; 51 ones then a 0 triggers it.
                if (stillCount > maxCount) {
                    if (listener != null)
                        listener.onSustainedMotion(this);
                }
                stillCount = 0;
                break;
            case 1:
                stillCount++;
                break;
            case 2:
                // The detectors are reset and the tap armed only when a listener exists.
                if (listener != null) {
                    listener.onGestureRecognized(this, "TapTap");
                    stillDetector.reset();
                    windowDetector.clear();
                    markTapDone();
                }
                stillCount = 0;
                break;

        }
    }

    public void flush(){
        windowDetector.flush();
    }



    public final void markTapDone() {
        gotSignal = false;
        pendingTap = true;
    }

}
