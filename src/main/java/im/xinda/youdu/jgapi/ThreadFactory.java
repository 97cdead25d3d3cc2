package im.xinda.youdu.jgapi;

/** Starts a dedicated thread for a long-running core task (sdk.jgapi_impl.ThreadFactoryImpl). */
public abstract class ThreadFactory {
    /**
     * For tasks that would hold a pool worker too long; each gets its own thread.
     */
    public abstract void StartThread(AsyncTask threadTask);
}
