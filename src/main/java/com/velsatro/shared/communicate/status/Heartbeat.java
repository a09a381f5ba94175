package com.velsatro.shared.communicate.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's liveness report: its worker futures and, per action, context, collector and
 * sensor name, the time each was last alive or triggered.
 */
public class Heartbeat {
    private long timestamp;
    private int futureCount;
    private int aliveFutureCount;
    private final Map<String, Long> lastActionAliveTimestamp = new HashMap<>();
    private final Map<String, Long> lastActionTriggerTimestamp = new HashMap<>();
    private final Map<String, Long> lastCollectorAliveTimestamp = new HashMap<>();
    private final Map<String, Long> lastContextAliveTimestamp = new HashMap<>();
    private final Map<String, Long> lastContextTriggerTimestamp = new HashMap<>();
    private final Map<String, Long> lastSensorGetTimestamp = new HashMap<>();

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public int getFutureCount() { return futureCount; }

    public void setFutureCount(int futureCount) { this.futureCount = futureCount; }

    public int getAliveFutureCount() { return aliveFutureCount; }

    public void setAliveFutureCount(int aliveFutureCount) { this.aliveFutureCount = aliveFutureCount; }

    public Map<String, Long> getLastActionAliveTimestamp() { return lastActionAliveTimestamp; }

    public Map<String, Long> getLastActionTriggerTimestamp() { return lastActionTriggerTimestamp; }

    public Map<String, Long> getLastCollectorAliveTimestamp() { return lastCollectorAliveTimestamp; }

    public Map<String, Long> getLastContextAliveTimestamp() { return lastContextAliveTimestamp; }

    public Map<String, Long> getLastContextTriggerTimestamp() { return lastContextTriggerTimestamp; }

    public Map<String, Long> getLastSensorGetTimestamp() { return lastSensorGetTimestamp; }
}
