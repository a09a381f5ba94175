package tap;

import android.content.res.AssetManager;
import android.hardware.Sensor;

/**
 * Recognises a double tap on the phone's back from the accelerometer: the change of acceleration
 * from a slowly following baseline (gravity) is fed to a TapPairTracker. recognize answers -1
 * before the first sample, then the tracker's answer for the latest sample (2 only once).
 */
public class AccelRecognizer {
    public static final float PEAK = 2f;
    public static final float QUIET = 0.8f;
    public static final long MIN_GAP_NS = 50_000_000L;
    public static final long MAX_GAP_NS = 500_000_000L;

    public final long maxDurationNs;
    public final AssetManager assets;
    public final String model;
    public TapPairTracker tracker;
    public final float[] baseline = new float[3];
    public boolean hasBaseline;
    public long lastSampleNs;
    public int result;

    public AccelRecognizer(long maxDurationNs, AssetManager assets, String model) {
        this.maxDurationNs = maxDurationNs;
        this.assets = assets;
        this.model = model;
    }

    public void init() {
        tracker = new TapPairTracker(PEAK, QUIET, maxDurationNs, MIN_GAP_NS, MAX_GAP_NS);
        hasBaseline = false;
        lastSampleNs = Long.MIN_VALUE / 2;
        result = -1;
    }

    /**
     * Takes an accelerometer sample; one closer than windowNs to the previous one repeats it and is
     * dropped. restart drops the taps seen so far.
     */
    public void addSample(int type, float x, float y, float z, long timestampNs, long windowNs,
                          boolean restart) {
        if (type != Sensor.TYPE_ACCELEROMETER || timestampNs - lastSampleNs < windowNs) {
            return;
        }
        lastSampleNs = timestampNs;
        if (restart || !hasBaseline) {
            tracker.taps = 0;
        }
        if (!hasBaseline) {
            baseline[0] = x;
            baseline[1] = y;
            baseline[2] = z;
            hasBaseline = true;
        }
        float dx = x - baseline[0], dy = y - baseline[1], dz = z - baseline[2];
        float motion = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (motion < QUIET) {
            baseline[0] += 0.2f * dx;
            baseline[1] += 0.2f * dy;
            baseline[2] += 0.2f * dz;
        }
        result = tracker.add(motion, timestampNs);
    }

    public int recognize(long timestampNs) {
        int r = result;
        if (r == 2) {
            result = 0;
        }
        return r;
    }
}
