package im.xinda.youdu.sdk.lib.task;

/**
 * Runs tasks concurrently on a shared pool of background threads.
 */
public class ConcurrentTaskExecutor extends PoolTaskExecutor {

    ConcurrentTaskExecutor(String name, int threads) {
        super(name, threads);
    }

    /**
     * @param longRunning the task runs for a long time (e.g. a polling loop): give it its own
     *                    thread instead of occupying one of the pool's
     */
    public void post(Task task, boolean longRunning) {
        if (!longRunning) {
            post(task);
            return;
        }
        // Gets its own thread outside the pool and is never recorded, so remove() and stop()
        // cannot cancel it.
        threadFactory.newThread(new TaskWrapper(task)).start();
    }
}
