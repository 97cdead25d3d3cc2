package im.xinda.youdu.jgapi;

/** Runs core tasks one after another (implemented by sdk.jgapi_impl.SerialTaskQueueImpl). */
public abstract class SerialTaskQueue {
    /**
     * Tasks posted here run one at a time, in the order posted.
     */
    public abstract void Post(AsyncTask task);
}
