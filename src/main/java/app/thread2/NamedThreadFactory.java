/*
 * Wraps the default executor thread factory and renames each thread it creates to the prefix, a
 * dash and a counter starting at 1, e.g. worker-1 then worker-2. The atomic counter gives
 * concurrent callers distinct numbers.
 */
package app.thread2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory that names the generated threads with a predefined prefix.
 */
public class NamedThreadFactory implements ThreadFactory {

    public final String namePrefix;
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final AtomicInteger threadCount = new AtomicInteger(1);

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = defaultFactory.newThread(r);
        thread.setName(namePrefix + "-" + threadCount.getAndIncrement());
        return thread;
    }
}
