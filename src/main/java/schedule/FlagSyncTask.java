package schedule;

import android.content.Context;

import app.events.DataSyncManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs every 5 days (432000000 ms). The loaded alias list is discarded.
 */
public class FlagSyncTask extends SystemSettings.Task {


    public FlagSyncTask(final Context context) {
        super(context);
        setInterval(432000000L);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        return DataSyncManager.loadMenuShortcutAliases(getContext()).thenApply(FlagSyncTask::alwaysTrue);
    }

    public static Boolean alwaysTrue(final List dead) {
        return true;
    }
}
