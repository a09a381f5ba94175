package location;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.sensor.LocationService;
import model.LocationResultBase;

/**
 * Starts a location service for each provider asked for and keeps each one's latest fix; pause
 * and resume stop and restart the services (screen locked / unlocked).
 */
public class DefaultLocationTracker implements LocationTracker {
    public final Map<String, LocationResultBase> latest = new ConcurrentHashMap<>();
    public final List<LocationService> services = new ArrayList<>();

    public DefaultLocationTracker(Context context, List<LocationProvider> providers) throws Exception {
        for (LocationProvider provider : providers) {
            if (provider == LocationProvider.Location) {
                services.add(new LocationService(context, result -> latest.put(provider.name(), result)));
            }
        }
        resume();
    }

    @Override
    public Map<String, LocationResultBase> getLatestResults() {
        return latest;
    }

    @Override
    public Map<String, LocationResultBase> getData() {
        return latest;
    }

    @Override
    public List<Pair> getRequests() {
        List<Pair> requests = new ArrayList<>();
        for (LocationService service : services) {
            requests.add(new Pair<>(LocationService.class.getName(), service.getPending()));
        }
        return requests;
    }

    @Override
    public void pause() {
        for (LocationService service : services) service.stop();
    }

    @Override
    public void resume() {
        for (LocationService service : services) service.start();
    }

    @Override
    public void release() {
        for (LocationService service : services) service.destroy();
        services.clear();
    }
}
