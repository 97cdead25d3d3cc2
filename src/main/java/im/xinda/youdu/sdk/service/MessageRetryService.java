package im.xinda.youdu.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import im.xinda.youdu.sdk.datastructure.retry.SendMessageRetryInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.NetworkDetector;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a message saved locally and keeps resending it (MsgModel.resendWithRequestId with the
 * same request id, so the server can drop duplicates) until MsgModel reports the result through
 * onRetryResult. A message not sent within SEND_TIMEOUT is given up: its timeout callback tells
 * MsgModel to mark it failed. The Service part only lets the system start a retry round.
 */
public class MessageRetryService extends Service {

    /**
     * 60 s in total from sendMessage, counted once and not reset by retries.
     */
    private static final long SEND_TIMEOUT = 60 * 1000L;
    private static final long FIRST_DELAY = 2000L;
    /**
     * The first send counts as attempt 1, so at most 5 resends follow it.
     */
    private static final int MAX_ATTEMPTS = 6;

    private static final Object LOCK = new Object();
    private static final Map<String, Pending> pendings = new HashMap<>();
    private static final NetworkListener networkListener = new NetworkListener();

    static {
        // Registered once, when the class loads, so a network change to reachable runs retryAll.
        NotificationCenter.scanHandlers(networkListener);
    }

    /**
     * State of one message. attempts, waitingNetwork and pendingRetry are changed under LOCK.
     */
    private static final class Pending {
        final SendMessageRetryInfo info;
        int attempts;
        boolean waitingNetwork;
        Runnable pendingRetry;
        Runnable timeout;

        Pending(SendMessageRetryInfo info) {
            this.info = info;
        }
    }

    /**
     * Sends message msgId of the session with request id key.
     * timeoutCallback gets false when the message could not be sent in time.
     */
    public static void sendMessage(String key, String sessionId, long msgId, TaskCallback<Boolean> timeoutCallback) {
        final Pending pending = new Pending(new SendMessageRetryInfo(key)
                .setSessionId(sessionId)
                .setMsgId(msgId)
                .setTimeoutCallback(timeoutCallback));
        pending.timeout = new Runnable() {
            @Override
            public void run() {
                onTimeout(pending);
            }
        };
        synchronized (LOCK) {
            // A second sendMessage with the same key replaces the entry. The old entry's retry and
            // timeout then do nothing, since both check that it is still the mapped one.
            pendings.put(key, pending);
        }
        TaskManager.getMainExecutor().postDelayed(pending.timeout, SEND_TIMEOUT);
        attempt(pending);
    }

    /**
     * Result of one attempt of request requestId. done: sent, or failed for good.
     * Returns true if the request was pending and, for a failed attempt, will be retried;
     * false tells the caller that nobody retries it (it has to handle the failure itself).
     */
    public static boolean onRetryResult(String requestId, boolean done) {
        if (requestId == null) {
            return false;
        }
        final Pending pending;
        synchronized (LOCK) {
            pending = pendings.get(requestId);
            if (pending == null) {
                return false;
            }
            if (!done) {
                // Retries only while under 60 s past getRetryTime() and with fewer than 6
                // attempts; otherwise the failure is final.
                boolean inTime = System.currentTimeMillis() - pending.info.getRetryTime() < SEND_TIMEOUT;
                if (inTime && pending.attempts < MAX_ATTEMPTS) {
                    scheduleRetry(pending);
                    return true;
                }
            }
            // This is a final result, so the retry and the timeout are cancelled and the timeout
            // callback is never called. A final failure returns false.
            pendings.remove(requestId);
            if (pending.pendingRetry != null) {
                TaskManager.getMainExecutor().remove(pending.pendingRetry);
            }
        }
        TaskManager.getMainExecutor().remove(pending.timeout);
        return done;
    }

    private static void scheduleRetry(final Pending pending) {
        // When offline, no timer is set. retryAll sends the message once the network returns or
        // the service starts. The timeout keeps running.
        if (!isNetworkReachable()) {
            pending.waitingNetwork = true;
            return;
        }
        // attempts is at least 1 here, because attempt() counts before sending. The delays are 2,
        // 4, 8, 16 and 32 s after attempts 1 to 5.
        long delay = FIRST_DELAY << Math.min(pending.attempts - 1, 4);
        pending.pendingRetry = new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // Cleared first so that retryAll no longer treats this entry as having a
                    // pending retry.
                    pending.pendingRetry = null;
                }
                attempt(pending);
            }
        };
        TaskManager.getMainExecutor().postDelayed(pending.pendingRetry, delay);
    }

    private static void attempt(final Pending pending) {
        synchronized (LOCK) {
            // Skips an entry that has already finished, timed out or been replaced under the same
            // key.
            if (pendings.get(pending.info.getRequestId()) != pending) {
                return;
            }
            pending.attempts++;
            pending.waitingNetwork = false;
        }
        // The send runs on the global executor; its result arrives later through onRetryResult.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                SendMessageRetryInfo info = pending.info;
                // MsgModel implements it as (requestId, sessionId, msgId)
                YDApiClient.INSTANCE.getModelManager().getMsgModel()
                        .resendWithRequestId(info.getRequestId(), info.getSessionId(), info.getMsgId());
            }
        });
    }

    private static void onTimeout(Pending pending) {
        synchronized (LOCK) {
            if (pendings.get(pending.info.getRequestId()) != pending) {
                return;
            }
            pendings.remove(pending.info.getRequestId());
            if (pending.pendingRetry != null) {
                TaskManager.getMainExecutor().remove(pending.pendingRetry);
            }
        }
        Logger.warn("MessageRetryService: message " + pending.info.getSessionId() + "/" + pending.info.getMsgId()
                + " not sent after " + pending.attempts + " attempts");
        // The timeout runnable is posted to the main executor, so this callback runs on that
        // thread, outside LOCK.
        TaskCallback<Boolean> callback = pending.info.getTimeoutCallback();
        if (callback != null) {
            callback.onFinished(false);
        }
    }

    /** Resends the messages waiting for the network (or a delay) now. */
    public static void retryAll() {
        List<Pending> due = new ArrayList<>();
        synchronized (LOCK) {
            for (Pending pending : pendings.values()) {
                // Takes only entries waiting for the network or a delay. An entry whose attempt is
                // in flight is left alone.
                if (pending.waitingNetwork || pending.pendingRetry != null) {
                    if (pending.pendingRetry != null) {
                        TaskManager.getMainExecutor().remove(pending.pendingRetry);
                        pending.pendingRetry = null;
                    }
                    due.add(pending);
                }
            }
        }
        for (Pending pending : due) {
            attempt(pending);
        }
    }

    private static boolean isNetworkReachable() {
        try {
            return NetworkDetector.getCurrentNetworkState(YDApiClient.INSTANCE.getContext())
                    != NetworkDetector.kNetworkStateNotReachable;
        } catch (RuntimeException e) {
            // If the state cannot be read, the network is assumed reachable so that a retry timer
            // is still set.
            return true;
        }
    }

    private static final class NetworkListener {
        @NotificationHandler(name = NetworkDetector.kNetworkChangedNotification)
        private void onNetworkChanged(boolean reachable) {
            if (reachable) {
                retryAll();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, where the retry and timeout runnables also run.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() {
                retryAll();
            }
        });
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
