/*
 * Classifies the device's connection as unreachable, Wi-Fi, or mobile/other using
 * ConnectivityManager, and reports reachability asynchronously. A single detector is created
 * lazily with the context from YDApiClient. checkRightNow refreshes the cached state on the
 * caller's thread and queues a task on a private serial executor, which posts the result to the
 * main executor where the callback runs. The no-argument form turns that result into a
 * kNetworkChangedNotification broadcast.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkDetector {

	public final static int kNetworkStateNotReachable = 0;

	public final static int kNetworkStateViaWiFi = 1;

	public final static int kNetworkStateViaWWan = 2;

	private static final String kCheckHost = "baidu.com";

	private static final int kCheckPort = 80;

	private static final String kYouduHost = "dns.vendor.example";

	public static final String kNetworkChangedNotification = "kNetworkChangedNotification";

	private final Context m_context;

	private final TaskExecutor m_serialTaskQueue;

	private int m_state;

	/**
	 * Volatile so the double-checked creation in instance() publishes a fully built detector to
	 * other threads.
	 */
	private static volatile NetworkDetector gNetworkInfo = null;

	/**
	 * Set while a broadcasting check is pending and cleared in its callback on the main executor;
	 * calls arriving before then return without queuing another check.
	 */
	private static boolean isRunningCheckNetwork = false;

	public static NetworkDetector instance() {

		if (gNetworkInfo != null) {
			return gNetworkInfo;
		}
		synchronized (NetworkDetector.class) {
			if (gNetworkInfo == null) {
				gNetworkInfo = new NetworkDetector(YDApiClient.INSTANCE
						.getContext());
			}
			return gNetworkInfo;
		}
	}

	private NetworkDetector(Context context) {
		this.m_context = context;
		this.m_state = getCurrentNetworkState(context);
		this.m_serialTaskQueue = TaskManager.createSerialExecutor("NetworkDetector");
	}

	/**
	 * No active network, or one that is neither connected nor connecting, gives
	 * kNetworkStateNotReachable, so a network that is still connecting already counts. Wi-Fi gives
	 * kNetworkStateViaWiFi, and every other type gives kNetworkStateViaWWan.
	 */
	public static int getCurrentNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		int state;
		if (info == null ) {
			state = kNetworkStateNotReachable;
		}
        else if (!info.isConnectedOrConnecting()) {
            state = kNetworkStateNotReachable;
        }
        else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				state = kNetworkStateViaWiFi;
			} else {
				state = kNetworkStateViaWWan;
			}
		}
		return state;
	}


    private static boolean isServerReachable(String ip, int port) {
        boolean reachable = false;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
            Socket sock = new Socket();
            sock.connect(socketAddress, 2000);
            reachable = sock.isConnected();
            sock.close();
        } catch(Exception e) {
            Logger.error("timeout occurs when connecting to " + ip + ":" + port);
        }
        return reachable;
    }

    public void checkRightNow() {
        if (isRunningCheckNetwork) {
            return;
        }
        isRunningCheckNetwork = true;

        this.checkRightNow(new NetworkDectorCallback() {
            @Override
            public void onCheckResult(final boolean isReachable) {
                isRunningCheckNetwork = false;
                NotificationCenter.post(kNetworkChangedNotification, new Object[]{isReachable});
            }
        });
    }

    /**
     * Reachability is only whether the state read here is not kNetworkStateNotReachable; no
     * connection is opened. The serial queue keeps results in call order before they move to the
     * main executor, and a null callback is skipped.
     */
    public void checkRightNow(final NetworkDectorCallback callback){
        this.m_state = getCurrentNetworkState(m_context);
        Logger.info("网络状态：" + m_state);

        this.m_serialTaskQueue.post(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = false;
                result = (m_state != kNetworkStateNotReachable);
                final boolean finalResult = result;
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onCheckResult(finalResult);
                        }
                    }
                });
            }
        });
    }

    public int getNetworkState(){
        return this.m_state;
    }

    public interface NetworkDectorCallback{
        void onCheckResult(boolean isReachable);
    }

}
