/*
 * Sliding-window throttle held in static state shared by every caller. allowRequest only reads the
 * timestamps, so callers must call recordRequest after each allowed request.
 */
package app.suggest;

import java.util.ArrayList;
import java.util.List;

public class RequestLimiter {
    public static int intervalMillis = 3000;
    public static int maxCount = 3;
    public static List<Long> requestTimes = new ArrayList<>();

    public static void recordRequest(long timestamp) {
        requestTimes.add(timestamp);
    }

    public static boolean allowRequest() {
        if(requestTimes.size() >= maxCount) {
            // With maxCount 3, interval 3000 and times [1000, 2000, 2500], a check at 3500 gives
            // 3500-1000 ≤ 3000 and denies, while a check at 4001 allows.
            long lastTime = requestTimes.get(requestTimes.size() - maxCount);
            if(System.currentTimeMillis() - lastTime <= intervalMillis) {
                return false;
            }
        }
        return true;
    }

    public static void reset() {
        requestTimes.clear();
    }

    public static void configure(int _intervalMillis, int _maxCount) {
        intervalMillis = _intervalMillis;
        maxCount = _maxCount;
    }
}
