package backoff;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Computes retry delays that grow geometrically per attempt, with optional random jitter, clamped
 * to the range minDelay to maxDelay.
 */
public class JitteredBackoff {
    public long maxDelay = 10000;
    public long minDelay = 100;

    public int attempts;
    public double jitter;
    public int multiplier = 2;

    public JitteredBackoff() {
    }

    public long nextDelay() {
        // BigInteger keeps the power from overflowing as attempts grows without bound. For
        // example, 100 * 2^3 = 800 on the fourth call.
        BigInteger jitteredDelay = BigInteger.valueOf(this.minDelay).multiply(BigInteger.valueOf((long)this.multiplier).pow(this.attempts++));
        if (this.jitter != 0.0D) {
            double random = Math.random();
            BigInteger deltaJitter = BigDecimal.valueOf(random).multiply(BigDecimal.valueOf(this.jitter)).multiply(new BigDecimal(jitteredDelay)).toBigInteger();
            // The sign comes from the parity of the first decimal digit of random. For example,
            // with random 0.37, floor(3.7) = 3 is odd, so 0.37 * 0.5 * 800 = 148 is added, giving
            // 948.
            if ((((int)Math.floor(random * 10.0D) & 1) == 0)) {
                jitteredDelay = jitteredDelay.subtract(deltaJitter);
            } else {
                jitteredDelay = jitteredDelay.add(deltaJitter);
            }
        }

        // The clamp runs after jitter, so subtracting jitter never goes below minDelay.
        return jitteredDelay.min(BigInteger.valueOf(this.maxDelay)).max(BigInteger.valueOf(this.minDelay)).longValue();
    }

    public int getAttempts() {
        return this.attempts;
    }

    public void reset() {
        this.attempts = 0;
    }

    public JitteredBackoff setJitter(double jitter) {
        // The range is half-open, from 0 inclusive up to 1 exclusive.
        if (!((jitter >= 0) && (jitter < 1))) {
            throw new IllegalArgumentException("jitter must be between 0 and 1");
        }
        this.jitter = jitter;
        return this;
    }

    public JitteredBackoff setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
        return this;
    }

    public JitteredBackoff setMinDelay(long minDelay) {
        this.minDelay = minDelay;
        return this;
    }
}
