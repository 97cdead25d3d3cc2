package im.xinda.youdu.jgapi;

/** Runs core tasks on the UI thread (implemented by sdk.jgapi_impl.MainLoopImpl). */
public abstract class MainLoop {
    /**
     * Runs task on the UI thread; PostDelayed does the same later.
     */
    public abstract void Post(AsyncTask task);

    /** delay in milliseconds */
    public abstract void PostDelayed(AsyncTask task, int delay);
}
