package tap;

import java.util.concurrent.CompletableFuture;

/** A check run before a tap launches (CheckerDispatcher): true means the app in front blocks it. */
public abstract class AppChecker {
    public abstract CompletableFuture<Boolean> checkForegroundApp(String packageName);
}
