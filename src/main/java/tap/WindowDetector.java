package tap;

import android.hardware.SensorEvent;

/**
 * Confirms a recognised tap by the motion that follows it: cleared when the tap is recognised, it
 * then watches its window and answers 1 when the window passed without a further jolt (or was
 * flushed early), -1 when a jolt came (a third tap, the phone handled), 0 meanwhile.
 */
public class WindowDetector {
    /** Accelerometer change (m/s^2) or rotation (rad/s) that cancels the tap. */
    public static final float JOLT = 3f;

    public final long windowNs;
    public final float[] baseline = new float[3];
    public boolean hasBaseline;
    public boolean armed;
    public boolean flushed;
    public boolean jolted;
    public long startNs = -1;

    public WindowDetector(long windowNs) {
        this.windowNs = windowNs;
    }

    public void onSensorEvent(SensorEvent event) {
        boolean[] has = {hasBaseline};
        float motion = StillDetector.motionOf(event, baseline, has);
        hasBaseline = has[0];
        if (armed) {
            if (startNs < 0) {
                startNs = event.timestamp;
            } else if (motion >= JOLT) {
                jolted = true;
            }
        }
    }

    public int checkWindow(long timestampNs) {
        if (!armed || startNs < 0) {
            return 0;
        }
        if (jolted) {
            armed = false;
            return -1;
        }
        if (flushed || timestampNs - startNs >= windowNs) {
            armed = false;
            return 1;
        }
        return 0;
    }

    /** Starts a new window with the next sample. */
    public void clear() {
        armed = true;
        flushed = false;
        jolted = false;
        startNs = -1;
    }

    /** Ends a running window now, as passed. */
    public void flush() {
        if (armed) {
            flushed = true;
        }
    }
}
