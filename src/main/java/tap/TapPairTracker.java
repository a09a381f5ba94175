package tap;

/**
 * Finds a double tap in a stream of motion values: a tap is a peak that rises to the peak level
 * and falls back under the quiet level within maxDurationNs; two taps whose gap is within
 * [minGapNs, maxGapNs] make the gesture. Peaks closer than minGapNs are one tap ringing.
 * add answers 2 on the gesture, 1 while moving, 0 when quiet.
 */
public class TapPairTracker {
    public final float peak;
    public final float quiet;
    public final long maxDurationNs;
    public final long minGapNs;
    public final long maxGapNs;
    public boolean inPeak;
    public long peakStartNs;
    public long lastTapEndNs;
    public int taps;

    public TapPairTracker(float peak, float quiet, long maxDurationNs, long minGapNs, long maxGapNs) {
        this.peak = peak;
        this.quiet = quiet;
        this.maxDurationNs = maxDurationNs;
        this.minGapNs = minGapNs;
        this.maxGapNs = maxGapNs;
    }

    public int add(float motion, long timestampNs) {
        if (motion >= quiet) {
            if (!inPeak && motion >= peak) {
                inPeak = true;
                peakStartNs = timestampNs;
            }
            return 1;
        }
        if (inPeak) {
            inPeak = false;
            long gap = peakStartNs - lastTapEndNs;
            if (timestampNs - peakStartNs > maxDurationNs) {
                taps = 0;
            } else if (taps == 1 && gap < minGapNs) {
                lastTapEndNs = timestampNs;
            } else if (taps == 1 && gap <= maxGapNs) {
                taps = 0;
                return 2;
            } else {
                taps = 1;
                lastTapEndNs = timestampNs;
            }
        } else if (taps == 1 && timestampNs - lastTapEndNs > maxGapNs) {
            taps = 0;
        }
        return 0;
    }
}
