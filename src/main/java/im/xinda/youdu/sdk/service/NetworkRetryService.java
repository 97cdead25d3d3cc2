package im.xinda.youdu.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import im.xinda.youdu.sdk.datastructure.retry.NetworkRetryInfo;
import im.xinda.youdu.sdk.datastructure.retry.RetryTask;
import im.xinda.youdu.sdk.datastructure.retry.onDoneListener;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.NetworkDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs network jobs (e.g. pulling the messages of a push, RetryCallable returning true on success)
 * and runs a failed one again: after a growing delay while the network is up, at once when it
 * comes back (kNetworkChangedNotification). A job whose NetworkRetryInfo is covered by a newer
 * one with the same key (ReceiverMessageRetryInfo: a larger message range) is dropped; one covered
 * while it runs is followed by the newer one, so that the pushes of a session are handled in order.
 * The queue is process state; the Service part only lets the system start a retry round.
 */
public class NetworkRetryService extends Service {

    /**
     * A job gives up once its 8th run has not returned true; attempts counts runs, not failures,
     * since run() raises it before each post.
     */
    private static final int MAX_ATTEMPTS = 8;
    /**
     * Ten minutes counted from the info's getRetryTime(); checked only when a run ends, so a job
     * waiting for the network is not dropped while it waits.
     */
    private static final long MAX_AGE = 10 * 60 * 1000L;
    private static final long FIRST_DELAY = 2000L;
    private static final long MAX_DELAY = 60 * 1000L;

    /**
     * Guards entries and every Entry field; tasks run, and listeners are called, outside it.
     */
    private static final Object LOCK = new Object();
    /** jobs running or waiting for their next attempt */
    private static final List<Entry> entries = new ArrayList<>();
    private static final NetworkListener networkListener = new NetworkListener();

    static {
        // Registered once, when the class is first used, so network-back retries start only after
        // that.
        NotificationCenter.scanHandlers(networkListener);
    }

    /**
     * One job across all its attempts; task is replaced by the new retry task before each run.
     */
    private static final class Entry {
        RetryTask<?> task;
        int attempts;
        /** waiting for the network to come back */
        boolean waitingNetwork;
        /**
         * Set only while a delayed retry is posted on the main executor; removing it there cancels
         * that retry.
         */
        Runnable pendingRetry;
        /** the newer job of the same key that runs once this one is done */
        Entry next;
        /**
         * sure to run: its task has begun, or it follows one that has (a task that never begins, e.g. one
         * dropped by the executor's stop at logout, is not waited for)
         */
        boolean willRun;
    }

    /** Runs the job now; it is retried until it returns true, is covered, or gives up. */
    public static void addTask(RetryTask<?> task) {
        // A null task is ignored.
        if (task == null) {
            return;
        }
        NetworkRetryInfo info = task.getNetworkRetryInfo();
        Entry entry = new Entry();
        entry.task = task;
        Entry running = null;
        synchronized (LOCK) {
            // Only entries with the same non-null key are compared; all others are left alone.
            for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
                Entry old = it.next();
                NetworkRetryInfo oldInfo = old.task.getNetworkRetryInfo();
                if (!sameKey(oldInfo, info)) {
                    continue;
                }
                // Checked first, so when the two infos cover each other the older job is kept and
                // the new one is dropped without running.
                if (info.isCovered(oldInfo)) {
                    Logger.info("NetworkRetryService: " + info + " covered by " + oldInfo);
                    return;
                }
                // The older job is superseded: marking it covered stops its done callback from
                // scheduling more attempts.
                if (oldInfo.isCovered(info)) {
                    old.task.setCovered(true);
                    if (old.pendingRetry != null) {
                        TaskManager.getMainExecutor().remove(old.pendingRetry);
                    } else if (old.willRun && !old.task.isDone()) {
                        // Begun and not finished: the new job waits for it, so two jobs of one key
                        // never run side by side. A task that never began is not waited for, and
                        // the new job runs at once.
                        running = old;
                    }
                    // Removed from entries, so its done callback only starts its follower.
                    it.remove();
                }
            }
            entries.add(entry);
            if (running != null) {
                running.next = entry;
                // A still newer job of this key will chain behind this one instead of running
                // beside it.
                entry.willRun = true;
                return;
            }
        }
        // Outside the lock, because run() posts the task and sets its listener.
        run(entry, task);
    }

    /**
     * A null key never matches, so such jobs never cover or follow each other.
     */
    private static boolean sameKey(NetworkRetryInfo a, NetworkRetryInfo b) {
        String ka = a.getKey();
        return ka != null && ka.equals(b.getKey());
    }

    /**
     * Clears the waiting state before the post; willRun turns true only once the executor actually
     * starts the task.
     */
    private static void run(final Entry entry, final RetryTask<?> task) {
        synchronized (LOCK) {
            entry.task = task;
            entry.attempts++;
            entry.waitingNetwork = false;
            entry.pendingRetry = null;
            entry.willRun = false;
        }
        // Set before the post, so the listener is in place before the task can finish.
        task.setOnDoneListener(new onDoneListener() {
            @Override
            public void onDone(RetryTask done) {
                onTaskDone(entry, done);
            }
        });
        TaskManager.getGlobalExecutor().post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    entry.willRun = true;
                }
                task.run();
            }
        });
    }

    private static void onTaskDone(final Entry entry, RetryTask<?> task) {
        // A cancelled task counts as failed.
        Object result = task.isCancelled() ? null : task.get();
        Entry next;
        synchronized (LOCK) {
            next = entry.next;
        }
        // The follower starts whatever this run's result, and before this entry's own bookkeeping.
        if (next != null) {
            run(next, next.task);
        }
        synchronized (LOCK) {
            // Covered or removed entries end here; any follower was started above.
            if (!entries.contains(entry) || task.isCovered()) {
                return;
            }
            NetworkRetryInfo info = task.getNetworkRetryInfo();
            boolean expired = System.currentTimeMillis() - info.getRetryTime() > MAX_AGE;
            // Success, the attempt cap or expiry ends the entry.
            if (Boolean.TRUE.equals(result) || entry.attempts >= MAX_ATTEMPTS || expired) {
                if (!Boolean.TRUE.equals(result)) {
                    Logger.warn("NetworkRetryService: give up " + info + " after " + entry.attempts + " attempts");
                }
                entries.remove(entry);
                return;
            }
            // No timer while offline; the network-back notification restarts it through
            // retryAll().
            if (!isNetworkReachable()) {
                entry.waitingNetwork = true;
                return;
            }
            // 2 s after the first failed run, then 4, 8, 16, 32 s, then 60 s (64 s capped). The
            // shift stops at 10, so the value before the cap never grows past 2,048,000 ms.
            long delay = Math.min(MAX_DELAY, FIRST_DELAY << Math.min(entry.attempts - 1, 10));
            entry.pendingRetry = new Runnable() {
                @Override
                public void run() {
                    retry(entry);
                }
            };
            TaskManager.getMainExecutor().postDelayed(entry.pendingRetry, delay);
        }
    }

    private static void retry(Entry entry) {
        RetryTask<?> next;
        synchronized (LOCK) {
            if (!entries.contains(entry)) {
                return;
            }
            // Every attempt runs a fresh task made by the previous one.
            next = entry.task.newRetryTask();
        }
        run(entry, next);
    }

    /** Runs the jobs waiting for the network (or a delay) now. */
    public static void retryAll() {
        // Only entries waiting for the network or for a timer are taken; a running entry is left
        // alone.
        List<Entry> due = new ArrayList<>();
        synchronized (LOCK) {
            for (Entry entry : entries) {
                if (entry.waitingNetwork || entry.pendingRetry != null) {
                    if (entry.pendingRetry != null) {
                        TaskManager.getMainExecutor().remove(entry.pendingRetry);
                        entry.pendingRetry = null;
                    }
                    entry.waitingNetwork = false;
                    due.add(entry);
                }
            }
        }
        // Retried after the lock is released, each with a new task.
        for (Entry entry : due) {
            retry(entry);
        }
    }

    private static boolean isNetworkReachable() {
        try {
            return NetworkDetector.getCurrentNetworkState(YDApiClient.INSTANCE.getContext())
                    != NetworkDetector.kNetworkStateNotReachable;
        } catch (RuntimeException e) {
            // If the state cannot be read, the network counts as reachable, so the job goes on a
            // timer instead of waiting for a notification.
            return true;
        }
    }

    private static final class NetworkListener {
        @NotificationHandler(name = NetworkDetector.kNetworkChangedNotification)
        private void onNetworkChanged(boolean reachable) {
            // Losing the network changes nothing; running jobs finish, and then wait.
            if (reachable) {
                retryAll();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The retry round runs on the main executor; the service has no other work and stops at
        // once.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() {
                retryAll();
            }
        });
        stopSelf(startId);
        // Not restarted if the process is killed; the queue lives only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
