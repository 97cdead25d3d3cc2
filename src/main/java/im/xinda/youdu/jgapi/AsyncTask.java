package im.xinda.youdu.jgapi;

/** A unit of work the core hands to MainLoop / TaskQueue / SerialTaskQueue / ThreadFactory. */
public abstract class AsyncTask {
    /**
     * Invoked by whichever queue or thread the task was handed to.
     */
    public abstract void Execute();
}
