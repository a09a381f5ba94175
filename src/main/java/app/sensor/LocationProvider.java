package app.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

/**
 * One-shot position fixes from the AMap location client, for screens that ask once: the future
 * gets the next fix, fails on a failed fix, and fails with a TimeoutException when none comes in
 * time.
 */
public class LocationProvider {
    private static LocationProvider instance;
    public final Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    public CompletableFuture<AMapLocation> withTimeout(long timeoutMs) {
        CompletableFuture<AMapLocation> future = new CompletableFuture<>();
        try {
            AMapLocationClient client = new AMapLocationClient(context);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setOnceLocation(true);
            client.setLocationOption(option);
            client.setLocationListener(location -> {
                if (location == null || location.getErrorCode() != 0) {
                    future.completeExceptionally(new IllegalStateException(
                            location == null ? "no location" : location.getErrorInfo()));
                } else {
                    future.complete(location);
                }
            });
            future.whenComplete((l, e) -> client.onDestroy());
            client.startLocation();
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> future.completeExceptionally(new TimeoutException("no location in " + timeoutMs + " ms")), timeoutMs);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
