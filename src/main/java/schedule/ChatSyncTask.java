package schedule;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import app.service.RobotRepository;

/**
 * Runs every 6 days (518400000 ms). The three repository calls run strictly one after another.
 */
public class ChatSyncTask extends SystemSettings.Task {

    public ChatSyncTask(Context context) {
        super(context);
        setInterval(518400000L);
        repository = new RobotRepository(context);
    }

    public RobotRepository repository;

    @Override
    public CompletableFuture<Boolean> runAsync() {
        // Each stage ignores the previous result. If any stage fails, thenApply is skipped, so no
        // timestamp is recorded and the task is due again.
        return repository.fetchAiAssistantSwitch()
                .thenCompose(this::checkEligibility)
                .thenCompose(this::loadData)
                .thenCompose(this::syncData)
                .thenApply(ChatSyncTask::alwaysTrue);
    }

    private CompletionStage<? extends List> checkEligibility(Boolean serviceEnable) {
        return repository.syncRobotsFromServer();
    }

    private CompletionStage<? extends List> loadData(List robots) {
        return repository.fetchCategories();
    }

    private CompletionStage<? extends List> syncData(List categories) {
        return repository.syncUserRobotsFromServer();
    }

    public static Boolean alwaysTrue(final List dead) {
        return true;
    }
}
