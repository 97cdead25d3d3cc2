/*
 * Abstract hooks the core calls to reach the platform: storage paths, the main loop and task
 * queues that run its AsyncTasks, logging, id generation, the API client, dedicated threads and
 * host-name lookup.
 */
package im.xinda.youdu.jgapi;

/** What the core needs from the platform (sdk.jgapi_impl.PlatformApiImpl). */
public abstract class PlatformApi {
    public abstract String GetRootPath();

    public abstract String GetCertPath();

    public abstract String GetCachePath();

    public abstract MainLoop GetMainLoop();

    public abstract TaskQueue GetTaskQueue();

    public abstract SerialTaskQueue GetSerialTaskQueue(String queueName);

    public abstract LogQueue GetLogQueue();

    public abstract GuidGen GetGuidGen();

    public abstract ApiClient GetApiClient();

    public abstract ThreadFactory GetThreadFactory();

    public abstract String GetIPAddress(String hostName);
}
