package im.xinda.youdu.jgapi;

/** Unique id generator (sdk.jgapi_impl.GuidGenImpl). */
public abstract class GuidGen {
    /**
     * Each call is expected to return an id not returned before.
     */
    public abstract String Create();
}
