package im.xinda.youdu.sdk.lib.task;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * A unit of work for a {@link TaskExecutor}. Subclasses implement {@link #run()};
 * executors call {@link #runTask()}, which logs instead of propagating exceptions.
 */
public abstract class Task {

    // protected: subclasses override it as either protected or public
    protected abstract void run() throws Exception;

    /**
     * Final, so every executor path goes through this catch. Only Exception is caught; an Error
     * still propagates.
     */
    public final void runTask() {
        try {
            run();
        } catch (Exception e) {
            Logger.error("task " + getClass().getName() + " failed", e);
        }
    }
}
