package im.xinda.youdu.jgapi;

/** Core log sink (sdk.jgapi_impl.LogQueueImpl). Levels: progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2. */
public abstract class LogQueue {
    public static final int LEVEL_ERROR = -2;
    public static final int LEVEL_WARNING = -1;
    public static final int LEVEL_INFO = 0;
    public static final int LEVEL_DEBUG = 1;

    /**
     * level may also be -3 or 2, which have no constant here.
     */
    public abstract void Put(int level, String log);
}
