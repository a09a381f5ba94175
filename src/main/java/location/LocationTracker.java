package location;

import android.util.Pair;

import java.util.List;
import java.util.Map;

import model.LocationResultBase;

/**
 * Keeps the latest fix of each provider it was given, by provider name, and the requests still
 * waiting for a fix (the service class name and its pending future).
 */
public interface LocationTracker {
    enum LocationProvider {
        Location
    }

    Map<String, LocationResultBase> getLatestResults();

    Map<String, LocationResultBase> getData();

    List<Pair> getRequests();

    void pause();

    void resume();

    void release();
}
