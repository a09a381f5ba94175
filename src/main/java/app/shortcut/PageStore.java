package app.shortcut;

import com.velsatro.db.model.FirstScreen;
import com.velsatro.db.model.Popout;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Saves replace all stored data. Each call finishes asynchronously and returns its input list.
 */
public interface PageStore {
    CompletableFuture<List<Popout>> updatePopouts(List<Popout> pages);

    CompletableFuture<List<FirstScreen>> updateFirstScreens(List<FirstScreen> entries);
}
