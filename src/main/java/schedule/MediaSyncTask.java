package schedule;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.service.ClipboardRuleService;

/**
 * Runs every 31 days (2678400000 ms). Unlike the other tasks, this one reports success even when
 * fetching fails.
 */
public class MediaSyncTask extends SystemSettings.Task {

    public MediaSyncTask(Context context) {
        super(context);
        setInterval(2678400000L);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            final ClipboardRuleService clipboardRuleService = new ClipboardRuleService(getContext());
            // fetchMatchActions is started inside syncAfterCheck but not awaited, so result can
            // complete before it and flushRuleConfigs finish.
            clipboardRuleService.fetchRules()
                    .thenAccept(rules -> syncAfterCheck(clipboardRuleService, rules))
                    .whenComplete((unused, throwable) ->
                            completeFuture(result, unused, throwable));
        } catch (Exception exception) {
            // A synchronous failure also reports success, so the timestamp is written either way.
            result.complete(true);
        }

        return result;
    }

    public static void completeFuture(CompletableFuture<Boolean> result, final Void unused, final Throwable throwable) {
        // The outcome and any throwable are ignored; the result is always true.
        result.complete(true);
    }

    public static void syncAfterCheck(final ClipboardRuleService clipboardRuleService, final List rules) {
        clipboardRuleService.fetchMatchActions()
                .thenAccept(matchActions -> finishSync(clipboardRuleService, matchActions));
    }

    public static void finishSync(final ClipboardRuleService clipboardRuleService, final List matchActions) {
        clipboardRuleService.flushRuleConfigs();
    }
}
