package im.xinda.youdu.jgapi;

/** Transfer progress of a CipherHttp upload or download, in bytes. */
public abstract class CipherHttpCallback {
    /**
     * Called on the thread running the request. The direction not in use reports 0, 0.
     */
    public abstract void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow);
}
