/*
 * Gives an implementer an event id and, by default, forwards tagged data maps to TrackerManager's
 * self-describing tracking.
 */
package app.util;

import java.util.Map;

import app.analytics.TrackerManager;

public interface EventTrackable {
    String getEventId();

    void setEventId(String eventId);

    default void pushTrackData(String tag, Map<String, Object> data) {
        TrackerManager.trackSelfDescribing(tag, data);
    }
}
