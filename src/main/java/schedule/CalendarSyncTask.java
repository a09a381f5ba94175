package schedule;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.service.DistributeService;

/**
 * Runs every 5 days (432000000 ms). Success is recorded only if fetchDistributes completes
 * normally.
 */
public class CalendarSyncTask extends SystemSettings.Task {

    public DistributeService repository;

    public CalendarSyncTask(final Context context) {
        super(context);
        setInterval(432000000L);
        repository = new DistributeService(context);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        return repository.fetchDistributes()
                .thenApply(CalendarSyncTask::alwaysTrue);
    }

    public static Boolean alwaysTrue(final List dead) {
        return true;
    }
}
