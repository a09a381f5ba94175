package schedule;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.service.PreferenceService;

/**
 * Runs every 6 days (518400000 ms). A new PreferenceService is built on each run.
 */
public class ContactsCheckTask extends SystemSettings.Task {

    public ContactsCheckTask(final Context context) {
        super(context);
        setInterval(518400000L);
    }

    @Override
    public CompletableFuture<Boolean> runAsync() {
        return new PreferenceService(getContext())
                .syncPreferences()
                .thenApply(ContactsCheckTask::alwaysTrue);
    }

    public static Boolean alwaysTrue(final List dead) {
        return true;
    }
}
