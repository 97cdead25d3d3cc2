/*
 * Runs a sticky started service whose foreground state is switched by intent action. onCreate
 * schedules KeepAliveService and onDestroy cancels it. keepForeground remembers whether a
 * START_FOREGROUND request is in force, so plain starts in between do not drop the foreground.
 * Every start on O+ that is not a stop enters the foreground, and it leaves again at once unless
 * keepForeground is set.
 */
package im.xinda.youdu.sdk.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * Long-running service of the app process: keeps the process alive for the core connection and
 * runs the keep-alive alarm (KeepAliveService). Started by AppModel.onAppCreate and BaseActivity
 * (with startForegroundService on O+, so it enters the foreground at once and leaves it again),
 * and by LongLightUtils with START_FOREGROUND / STOP_FOREGROUND to stay in the foreground while
 * a meeting runs.
 */
public class YouduService extends Service {

    /** true while the service exists */
    public static volatile boolean CREATE = false;

    /**
     * Actions read in onStartCommand; a null or any other action is treated as a plain start.
     */
    public static final String ACTION_START_FOREGROUND = "START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "STOP_FOREGROUND";

    private static final String CHANNEL_ID = "youdu_service";
    /**
     * Differs from ScreenShotService's id, so the two notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 0x5944;

    /**
     * Belongs to this service instance only. After the process is killed and the sticky restart
     * recreates the service, it is false again until START_FOREGROUND is sent once more.
     */
    private boolean keepForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        CREATE = true;
        Logger.info("YouduService created");
        KeepAliveService.schedule(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is handled like a plain start.
        String action = intent != null ? intent.getAction() : null;
        // STOP returns before the foreground step, so it never enters the foreground, even on O+.
        if (ACTION_STOP_FOREGROUND.equals(action)) {
            keepForeground = false;
            leaveForeground();
            // START_STICKY asks the system to recreate the service after the process is killed.
            return START_STICKY;
        }
        if (ACTION_START_FOREGROUND.equals(action)) {
            keepForeground = true;
        }
        // startForegroundService() requires startForeground() within a few seconds
        if (keepForeground || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterForeground();
        }
        // Example: a plain start on O+ with keepForeground false enters the foreground and leaves
        // it at once; after START_FOREGROUND, it enters and stays.
        if (!keepForeground) {
            leaveForeground();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CREATE = false;
        KeepAliveService.cancel(this);
        // Removes the foreground notification together with the service.
        leaveForeground();
        Logger.info("YouduService destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void enterForeground() {
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException e) {
            // Android 12+: not allowed when started from the background (e.g. a sticky restart)
            Logger.error("YouduService: startForeground failed", e);
        }
    }

    private void leaveForeground() {
        // STOP_FOREGROUND_REMOVE also takes the notification off the screen.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    private Notification buildNotification() {
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(appName())
                        .setShowBadge(false)
                        .build());
        ApplicationInfo info = getApplicationInfo();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(info.icon != 0 ? info.icon : android.R.drawable.stat_notify_sync)
                .setContentTitle(appName())
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Tapping the notification opens the package's launch activity; the content intent is
        // skipped when there is none.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from M on, and S and later reject PendingIntents that carry no
            // mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        return builder.build();
    }

    private CharSequence appName() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }
}
