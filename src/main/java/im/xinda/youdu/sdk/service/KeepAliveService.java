package im.xinda.youdu.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.ApiWrapper;

/**
 * Keep-alive tick of the core connection: started by an alarm that YouduService sets, it tells the
 * core (ApiWrapper.onReceiveKeepAliveAlarm) and sets the next alarm. On Android 8+ the system only
 * lets the alarm start it while the app may start services (in front, or with a foreground service).
 */
public class KeepAliveService extends Service {

    /**
     * 270 * 1000 ms is 270 s, or 4.5 minutes between ticks.
     */
    private static final long INTERVAL = 270 * 1000L;

    /** Sets the next keep-alive alarm (replacing a pending one). */
    static void schedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        long at = SystemClock.elapsedRealtime() + INTERVAL;
        PendingIntent pi = alarmIntent(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This alarm may fire during Doze. Elapsed realtime with WAKEUP wakes the device
                // and is not moved by wall-clock changes.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (RuntimeException e) {
            Logger.error("KeepAliveService: cannot set alarm", e);
        }
    }

    static void cancel(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(alarmIntent(context));
        }
    }

    /**
     * The same request code and target are used every time, so schedule replaces the pending alarm
     * and cancel finds it.
     */
    private static PendingIntent alarmIntent(Context context) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12+ requires a mutability flag, and FLAG_IMMUTABLE exists from API 23.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent intent = new Intent(context, KeepAliveService.class);
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /** Logs in again with the saved session if the account is authed and the core is disconnected. */
    public static void reloginIfNeeded() {
        // Re-posts itself, so the ApiWrapper calls below always run on the main thread.
        if (!TaskManager.isMainThread()) {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() {
                    reloginIfNeeded();
                }
            });
            return;
        }
        ApiWrapper api = ApiWrapper.getInstance();
        if (!api.getLastAccountInfo().IsAuthed()) {
            return;
        }
        if (api.connectState() == Api.CONNECT_STATE_DISCONNECTED) {
            Logger.info("KeepAliveService: disconnected, relogin");
            api.relogin();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Failures are caught so that the next alarm is still set below.
        try {
            ApiWrapper api = ApiWrapper.getInstance();
            if (api.getLastAccountInfo().IsAuthed()) {
                api.onReceiveKeepAliveAlarm();
            }
        } catch (RuntimeException e) {
            Logger.error("KeepAliveService: keep-alive failed", e);
        }
        // The alarm chain continues only while YouduService.CREATE is set; otherwise this tick is
        // the last.
        if (YouduService.CREATE) {
            schedule(this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
