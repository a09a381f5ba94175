/*
 * Runs every registered AppChecker on a package and folds their answers into one future that is
 * true only when no checker answered true.
 */
package tap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class CheckerDispatcher {
    public List<AppChecker> checkers;
    public Context context;

    public CheckerDispatcher(Context context) {
        this.context = context;
        this.checkers = new ArrayList<>();
        registerDefaultCheckers();
    }

    public void addChecker(AppChecker checker) {
        checkers.add(checker);
    }

    /**
     * The constructor calls this, so the wake-up checker is always present and checkers added
     * later run alongside it.
     */
    public void registerDefaultCheckers() {
        addChecker(new AppWakeupChecker(context));
    }

    public CompletableFuture<Boolean> checkAll(String packageName) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        List<CompletableFuture<Boolean>> futures = checkers.stream()
                .map(checker -> checkWith(packageName, checker))
                .collect(Collectors.toList());
        // If any checker future fails, or combining throws, the returned future completes
        // exceptionally. With no checkers it completes true at once.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenAccept(v -> combineResults(futures, future, v))
                .exceptionally(e -> failFuture(future, e));
        return future;
    }

    public static CompletableFuture<Boolean> checkWith(String packageName, AppChecker checker) {
        return checker.checkForegroundApp(packageName);
    }

    /**
     * join() cannot block here because allOf has already completed. Example: answers false and
     * true set over, so the result is false.
     */
    public static void combineResults(List<CompletableFuture<Boolean>> futures,
                                       CompletableFuture<Boolean> future, Void unused) {
        boolean over = false;
        for (CompletableFuture<Boolean> f : futures) {
            if (f.join()) {
                over = true;
            }
        }
        future.complete(!over);
    }

    public static Void failFuture(CompletableFuture<Boolean> future, Throwable e) {
        future.completeExceptionally(e);
        return null;
    }
}
