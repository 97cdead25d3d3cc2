package im.xinda.youdu.sdk.lib.task;

/**
 * Runs tasks on some thread(s). Obtain one from {@link TaskManager}.
 */
public abstract class TaskExecutor {

    public void post(Task task) {
        // Each call makes a new wrapper, so a Task posted this way cannot be removed. Post a kept
        // TaskWrapper for that.
        post(new TaskWrapper(task));
    }

    public abstract void post(Runnable runnable);

    public void postDelayed(Task task, long delayMillis) {
        postDelayed(new TaskWrapper(task), delayMillis);
    }

    public abstract void postDelayed(Runnable runnable, long delayMillis);

    /** Cancels every pending (not yet started) post of this runnable. */
    public abstract void remove(Runnable runnable);

    /** Drops all pending (not yet started) work; the executor stays usable. */
    public abstract void stop();
}
