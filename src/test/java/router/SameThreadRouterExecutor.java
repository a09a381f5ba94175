package router;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before each test's application: ARouter runs its interceptors on the calling thread (it keeps the executor it
 * is given when the router first initialises), so that a navigation has started its screen when it returns.
 */
public class SameThreadRouterExecutor implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ARouter.setExecutor(new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }
}
