package schedule;

import android.content.Context;

import com.velsatro.model.HomeContent;

import app.events.DataSyncManager;

import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.shortcut.ShortcutManager2;

/**
 * Runs every 7 days (604800000 ms). The shortcut refresh happens only after syncAllData completes
 * normally.
 */
public class ShortcutRefreshTask extends SystemSettings.Task {

    public ShortcutRefreshTask(final Context context) {
        super(context);
        setInterval(604800000L);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        return DataSyncManager.syncAllData(getContext())
                .thenApply(ShortcutRefreshTask::refreshShortcuts);
    }

    public static Boolean refreshShortcuts(final HomeContent content) {
        // The executor is released before it is reinitialised. Without a service instance the step
        // is skipped, but the run still counts as a success.
        if (AssistantService.getInstance() != null){
            ShortcutManager2.getInstance(AssistantService.getInstance()).release();
            ShortcutManager2.getInstance(AssistantService.getInstance()).initExecutor();
        }
        return true;
    }
}
