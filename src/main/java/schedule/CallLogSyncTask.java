package schedule;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.service.TapConfigService;

/**
 * Runs every 31 days (2678400000 ms). The result of initBlockTapData is discarded.
 */
public class CallLogSyncTask extends SystemSettings.Task {

    public TapConfigService repository;

    public CallLogSyncTask(final Context context) {
        super(context);
        setInterval(2678400000L);
        repository = new TapConfigService(context);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        return repository.initBlockTapData()
                .thenApply(CallLogSyncTask::alwaysTrue);
    }

    public static Boolean alwaysTrue(final List dead) {
        return true;
    }
}
