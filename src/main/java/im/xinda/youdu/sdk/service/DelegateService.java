package im.xinda.youdu.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Background work done ahead of need: fetching the messages around the newest ones of a session
 * into the local database, and refreshing avatars. Callers use getInstance(); each request goes
 * through a start of this service (falling back to running in place when the system does not
 * allow a background start). Requests already queued are not queued twice.
 */
public class DelegateService extends Service {

    private static final String ACTION_PULL_MESSAGES = "im.xinda.youdu.action.PULL_MESSAGES";
    private static final String ACTION_CHECK_AVATAR = "im.xinda.youdu.action.CHECK_AVATAR";
    private static final String EXTRA_SESSION_ID = "sessionId";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_GID = "gid";

    private static DelegateService instance;
    /**
     * Requests run one at a time, in the order they were posted. The stop task in onStartCommand
     * therefore runs only after the work queued before it.
     */
    private static final TaskExecutor executor = TaskManager.createSerialExecutor("DelegateService");
    /**
     * Holds the keys of requests posted but not finished. A key is removed in finally, so a run
     * that fails can be requested again.
     */
    private static final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());

    /** the requesting side; not the running service instance */
    public static synchronized DelegateService getInstance() {
        if (instance == null) {
            instance = new DelegateService();
        }
        return instance;
    }

    /** Fetches messages (from, to] of the session into the local database if they are not there. */
    public void beforehandPullMessageInfo(Context context, String sessionId, long from, long to) {
        // Drops a missing session or an empty range. A negative from is clamped to 0 below, so
        // (-5, 20] becomes (0, 20].
        if (sessionId == null || to <= 0 || from >= to) {
            return;
        }
        Intent intent = new Intent(ACTION_PULL_MESSAGES)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_FROM, Math.max(0L, from))
                .putExtra(EXTRA_TO, to);
        dispatch(context, intent);
    }

    /** Downloads the avatar of a user (gid) or session again if it changed on the server. */
    public void checkAvatarIfUpdated(Context context, String gidOrSessionId) {
        if (gidOrSessionId == null || gidOrSessionId.isEmpty()) {
            return;
        }
        dispatch(context, new Intent(ACTION_CHECK_AVATAR).putExtra(EXTRA_GID, gidOrSessionId));
    }

    private static void dispatch(Context context, Intent intent) {
        // Without a caller context, the client's stored context is used.
        Context ctx = context != null ? context.getApplicationContext() : YDApiClient.INSTANCE.getContext();
        intent.setClass(ctx, DelegateService.class);
        try {
            // startService returns null when the service is not found and throws when a start is
            // not allowed. In both cases the request is handled here on the same executor.
            if (ctx.startService(intent) != null) {
                return;
            }
        } catch (RuntimeException e) {
            // Android 8+: background start not allowed
        }
        handle(intent);
    }

    private static void handle(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_PULL_MESSAGES.equals(action)) {
            final String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
            final long from = intent.getLongExtra(EXTRA_FROM, 0L);
            final long to = intent.getLongExtra(EXTRA_TO, 0L);
            // The key includes the range. Different ranges of one session are queued separately,
            // and an identical request still pending is dropped.
            final String key = "msg:" + sessionId + ":" + from + ":" + to;
            if (sessionId == null || !queued.add(key)) {
                return;
            }
            executor.post(new Task() {
                @Override
                protected void run() {
                    try {
                        // pulls the gaps from the server and saves them
                        YDApiClient.INSTANCE.getModelManager().getMsgModel().synQueryMsg(sessionId, from, to);
                    } finally {
                        queued.remove(key);
                    }
                }
            });
        } else if (ACTION_CHECK_AVATAR.equals(action)) {
            final String gid = intent.getStringExtra(EXTRA_GID);
            // One check per id at a time; a repeat request made while it is queued is ignored.
            final String key = "avatar:" + gid;
            if (gid == null || !queued.add(key)) {
                return;
            }
            executor.post(new Task() {
                @Override
                protected void run() {
                    try {
                        // thumbnail; the avatar model skips ids checked in the last hours
                        YDApiClient.INSTANCE.getModelManager().getAvatarModel().checkHeadAndDownload(gid, false, false);
                    } finally {
                        queued.remove(key);
                    }
                }
            });
        } else {
            Logger.warn("DelegateService: unknown action " + action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            handle(intent);
        }
        // stop once the work queued so far is done
        executor.post(new Task() {
            @Override
            protected void run() {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() {
                        stopSelf(startId);
                    }
                });
            }
        });
        // If the process is killed, the intent is not redelivered; the request has to be made
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
