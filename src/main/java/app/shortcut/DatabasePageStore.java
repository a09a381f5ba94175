package app.shortcut;

import android.content.Context;

import com.velsatro.rpa.db.RpaDatabase;

import com.velsatro.db.model.FirstScreen;
import com.velsatro.db.model.Popout;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps pages and entries in the database. Each save replaces the whole table with the given list.
 */
public class DatabasePageStore implements PageStore {

    public Context context;

    public DatabasePageStore(Context context) {
        this.context = context;
    }

    @Override
    public CompletableFuture<List<Popout>> updatePopouts(List<Popout> pages) {
        // Runs on the common ForkJoin pool. The future completes with the same list object that
        // was passed in.
        return CompletableFuture.supplyAsync(() -> {
            // A null list leaves the table unchanged, and null is returned. An empty list clears
            // the table.
            if (pages != null) {
                // 先清空表，再逐条写入
                RpaDatabase.getInstance(context).getPopoutDao().deleteAll();
                // Inserts are not done in one transaction together with the delete. A failure
                // partway through leaves the table partly written, and the future completes
                // exceptionally.
                for (Popout page : pages) {
                    RpaDatabase.getInstance(context).getPopoutDao().insert(page);
                }
            }
            return pages;
        });
    }

    @Override
    public CompletableFuture<List<FirstScreen>> updateFirstScreens(List<FirstScreen> entries) {
        return CompletableFuture.supplyAsync(() -> {
            if (entries != null) {
                // 先清空表，再逐条写入
                RpaDatabase.getInstance(context).getFirstScreenDao().deleteAll();
                for (FirstScreen entry : entries) {
                    RpaDatabase.getInstance(context).getFirstScreenDao().insert(entry);
                }
            }
            return entries;
        });
    }
}
