/*
 * Builds ThreadFactory instances that name threads after an executor with a per-factory counter,
 * so "GlobalExecutor" gives "GlobalExecutor-1", then "GlobalExecutor-2".
 */
package im.xinda.youdu.sdk.lib.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskThreadFactoryBuilder {

    private TaskThreadFactoryBuilder() {
    }

    /** Threads named "name-1", "name-2", ... */
    public static ThreadFactory newThreadFactory(final String name) {
        // Each factory has its own counter, so two executors with the same name both start at 1.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                // Set explicitly because a new Thread otherwise inherits daemon status and
                // priority from the thread that creates it.
                thread.setDaemon(false);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        };
    }
}
