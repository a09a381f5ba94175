package tap;

import android.content.res.AssetManager;
import android.hardware.Sensor;

/**
 * Recognises taps from the gyroscope and the linear acceleration: a double tap on the phone's top
 * edge pitches it (rotation about the x axis) twice (recognizeTopTap); a double tap on its back
 * jolts its linear acceleration twice (recognizeTapTap). Each answers as TapPairTracker does, -1
 * before its first sample, 2 only once.
 */
public class GyroRecognizer {
    public static final float PITCH_PEAK = 1.5f;
    public static final float PITCH_QUIET = 0.5f;
    public static final float JOLT_PEAK = 2f;
    public static final float JOLT_QUIET = 0.8f;
    public static final long MIN_GAP_NS = 60_000_000L;
    public static final long MAX_GAP_NS = 600_000_000L;

    public final long maxDurationNs;
    public final AssetManager assets;
    public TapPairTracker pitchTracker;
    public TapPairTracker joltTracker;
    public final long[] lastSampleNs = new long[2];
    public int topTapResult;
    public int tapTapResult;

    public GyroRecognizer(long maxDurationNs, AssetManager assets) {
        this.maxDurationNs = maxDurationNs;
        this.assets = assets;
    }

    public void init() {
        pitchTracker = new TapPairTracker(PITCH_PEAK, PITCH_QUIET, maxDurationNs, MIN_GAP_NS, MAX_GAP_NS);
        joltTracker = new TapPairTracker(JOLT_PEAK, JOLT_QUIET, maxDurationNs, MIN_GAP_NS, MAX_GAP_NS);
        lastSampleNs[0] = lastSampleNs[1] = Long.MIN_VALUE / 2;
        topTapResult = tapTapResult = -1;
    }

    /**
     * Takes a gyroscope or linear acceleration sample; one closer than windowNs to the previous of
     * its sensor is dropped. restart drops the taps seen so far.
     */
    public void addSample(int type, float x, float y, float z, long timestampNs, long windowNs,
                          boolean restart) {
        int i = type == Sensor.TYPE_GYROSCOPE ? 0 : type == Sensor.TYPE_LINEAR_ACCELERATION ? 1 : -1;
        if (i < 0 || timestampNs - lastSampleNs[i] < windowNs) {
            return;
        }
        lastSampleNs[i] = timestampNs;
        if (i == 0) {
            if (restart) pitchTracker.taps = 0;
            topTapResult = pitchTracker.add(Math.abs(x), timestampNs);
        } else {
            if (restart) joltTracker.taps = 0;
            tapTapResult = joltTracker.add((float) Math.sqrt(x * x + y * y + z * z), timestampNs);
        }
    }

    public int recognizeTopTap(long timestampNs) {
        int r = topTapResult;
        if (r == 2) {
            topTapResult = 0;
        }
        return r;
    }

    public int recognizeTapTap(long timestampNs) {
        int r = tapTapResult;
        if (r == 2) {
            tapTapResult = 0;
        }
        return r;
    }
}
