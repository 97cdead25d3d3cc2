package im.xinda.youdu.sdk.lib.task;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * A Runnable view of a Task with a stable identity, so that it can be posted again
 * and removed from an executor with {@link TaskExecutor#remove(Runnable)}.
 */
public class TaskWrapper implements Runnable {

    private final Task task;
    private final boolean verbose;

    public TaskWrapper(Task task) {
        this(task, false);
    }

    /**
     * @param verbose log (debug level) each time the task starts and how long it took
     */
    public TaskWrapper(Task task, boolean verbose) {
        // Fails when the wrapper is built, not later on the executor's thread.
        if (task == null) {
            throw new NullPointerException("task is null");
        }
        this.task = task;
        this.verbose = verbose;
    }

    @Override
    public void run() {
        if (!verbose) {
            task.runTask();
            return;
        }
        String name = task.getClass().getName();
        long start = System.currentTimeMillis();
        Logger.debug("run task " + name);
        task.runTask();
        // runTask logs a failing task's Exception and returns, so the timing line is still
        // written.
        Logger.debug("task " + name + " done in " + (System.currentTimeMillis() - start) + "ms");
    }
}
