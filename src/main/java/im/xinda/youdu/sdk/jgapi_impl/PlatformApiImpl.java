/*
 * The platform object the jgapi layer asks for file paths and service objects. The main loop, task
 * queue, log queue, GUID generator, API client and thread factory are each made once with the
 * instance, and every getter returns that same object. Serial queues are made on first request and
 * cached by name. The certificate path and cache directory are prepared on demand when asked for.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import android.content.res.AssetManager;

import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.GuidGen;
import im.xinda.youdu.jgapi.LogQueue;
import im.xinda.youdu.jgapi.MainLoop;
import im.xinda.youdu.jgapi.PlatformApi;
import im.xinda.youdu.jgapi.SerialTaskQueue;
import im.xinda.youdu.jgapi.TaskQueue;
import im.xinda.youdu.jgapi.ThreadFactory;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PlatformApiImpl extends PlatformApi {
	private static final String kCertFileName = "ca-bundle.crt";
	private static final String kCertFileNameEncrypted = "ca-bundle_encrypted.crt";
	private static final String kDefaultCacheDir = "/" + FileUtils.ROOT_NAME + "/cache";

	private final MainLoopImpl m_mainLoop = new MainLoopImpl();
	private final TaskQueueImpl m_taskQueue = new TaskQueueImpl();
	private final LogQueueImpl m_logQueue = new LogQueueImpl();
	private final GuidGenImpl m_guidGen = new GuidGenImpl();
	private final ApiClientImpl m_apiClient = new ApiClientImpl();
	private final ThreadFactoryImpl m_threadFactory = new ThreadFactoryImpl();

	/**
	 * Cache of serial queues by name, so the same name always maps to one queue and one executor.
	 */
	private final HashMap<String, SerialTaskQueueImpl> m_sertialTaskQueues = new HashMap<String, SerialTaskQueueImpl>();

	@Override
	public String GetRootPath() {
		return PackageUtils.getPackageDataDir(YDApiClient.INSTANCE.getContext());
	}

	@Override
	public String GetCertPath() {
		// The bundle lives in the package data directory. On the first call, or whenever it is
		// missing, it is copied there from the app's assets.
		String certPath = FileUtils.combineFilePath(GetRootPath(), kCertFileName);
		if (!FileUtils.isFileExists(certPath)) {
			AssetManager am = YDApiClient.INSTANCE.getContext().getAssets();

			try {
				InputStream certInputStream = am.open(kCertFileName);
				FileUtils.copy(certInputStream, certPath);
			} catch (IOException e) {
				// A failed copy is only logged; the path is still returned even though the file
				// may not exist, and the log line below shows whether it does.
				Logger.error("failed to open cert file", e);
			}

		}
		Logger.info("CertPath is " + certPath + " file exists :" + FileUtils.isFileExists(certPath));
		return certPath;
	}

	@Override
	public String GetCachePath() {
		// The cache directory sits under external storage at the root folder's "cache"
		// subdirectory.
		String cachePath = FileUtils.getFullPathUnderExternalStorage(kDefaultCacheDir);
		// A failed mkdirs is only logged and the path is returned anyway, so callers may get a
		// directory that is not there.
		if (!FileUtils.mkdirs(cachePath)) {
            Logger.error("failed to mkdir: " + cachePath + ".");
		}
		return cachePath;
	}

	@Override
	public MainLoop GetMainLoop() {
		return m_mainLoop;
	}

	@Override
	public TaskQueue GetTaskQueue() {
		return m_taskQueue;
	}

	@Override
	public SerialTaskQueue GetSerialTaskQueue(final String queueName) {
		// First use of a name builds a SerialTaskQueueImpl and stores it. Later calls with the
		// same name get that stored queue back, not a new one.
		if(m_sertialTaskQueues.containsKey(queueName)) {
			return m_sertialTaskQueues.get(queueName);
		} else {
			SerialTaskQueueImpl queue = new SerialTaskQueueImpl(queueName);
			m_sertialTaskQueues.put(queueName, queue);
			return queue;
		}
	}

	@Override
	public LogQueue GetLogQueue() {
		return m_logQueue;
	}

	@Override
	public GuidGen GetGuidGen() {
		return m_guidGen;
	}

	@Override
	public ApiClient GetApiClient() {
		return m_apiClient;
	}

	@Override
	public ThreadFactory GetThreadFactory() {
		return m_threadFactory;
	}

	@Override
	public String GetIPAddress(String hostName) {
        // No lookup is done; the host name goes back as given, so resolving it is left to the
        // caller.
        return hostName;
	}
}
