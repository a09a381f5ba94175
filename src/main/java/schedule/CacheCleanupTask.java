package schedule;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

import app.util.LogManager;

/**
 * Requests 1 hour (3600000 ms), but Task.execute raises any interval below 2 hours to 2 hours.
 */
public class CacheCleanupTask extends SystemSettings.Task {

    public CacheCleanupTask(Context context) {
        super(context);
        setInterval(3600000L);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        LogManager.cleanExpiredLogs();
        return CompletableFuture.completedFuture(true);
    }
}
