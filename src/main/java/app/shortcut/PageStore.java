package app.shortcut;

import app.entity.FirstScreen;
import app.entity.Popout;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Saves replace all stored data. Each call finishes asynchronously and returns its input list.
 */
public interface PageStore {
    CompletableFuture<List<Popout>> savePages(List<Popout> pages);

    CompletableFuture<List<FirstScreen>> saveEntries(List<FirstScreen> entries);
}
