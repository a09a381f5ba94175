package app.sensor;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import model.LocationResult;
import model.LocationResultBase;

/**
 * Position fixes from the AMap location client. Each fix goes to the listener and completes the
 * pending request; a failed fix fails the pending request.
 */
public class LocationService {
    public static final String NAME = "Location";

    public AMapLocationClient client;
    public Consumer<LocationResultBase> listener;
    public CompletableFuture<LocationResultBase> pending = new CompletableFuture<>();

    public LocationService(Context context, Consumer<LocationResultBase> listener) throws Exception {
        this.listener = listener;
        client = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setInterval(60 * 1000);
        client.setLocationOption(option);
        client.setLocationListener(this::onLocationChanged);
    }

    public synchronized CompletableFuture<LocationResultBase> getPending() {
        return pending;
    }

    public void onLocationChanged(AMapLocation location) {
        CompletableFuture<LocationResultBase> done;
        synchronized (this) {
            done = pending;
            pending = new CompletableFuture<>();
        }
        if (location == null || location.getErrorCode() != 0) {
            done.completeExceptionally(new IllegalStateException(
                    location == null ? "no location" : location.getErrorInfo()));
            return;
        }
        LocationResult result = new LocationResult(NAME, System.currentTimeMillis(),
                location.getLatitude(), location.getLongitude());
        if (listener != null) listener.accept(result);
        done.complete(result);
    }

    public void start() {
        client.startLocation();
    }

    public void stop() {
        client.stopLocation();
    }

    public void destroy() {
        client.stopLocation();
        client.onDestroy();
    }
}
