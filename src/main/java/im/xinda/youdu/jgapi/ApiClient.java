package im.xinda.youdu.jgapi;

/** Description of this client, sent to the server at login (sdk.jgapi_impl.ApiClientImpl). */
public abstract class ApiClient {
    public abstract String Version();

    public abstract String OsVersion();

    /**
     * A number alongside the Version() string; both describe this client at login.
     */
    public abstract int VersionNumber();

    public abstract String Lcid();

    public abstract String DeviceId();

    public abstract int DeviceType();

    public abstract String DeviceName();

    public abstract String LabelName();
}
