package im.xinda.youdu.jgapi;

/** Runs core tasks on a shared worker pool (implemented by sdk.jgapi_impl.TaskQueueImpl). */
public abstract class TaskQueue {
    /**
     * Tasks may run in parallel and in any order; use SerialTaskQueue when order matters.
     */
    public abstract void Post(AsyncTask task);
}
