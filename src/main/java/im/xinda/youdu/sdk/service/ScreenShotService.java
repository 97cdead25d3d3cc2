/*
 * Detects new screenshots through a media-store observer and turns each one into at most one
 * reminder notification. onCreate registers the observer on the main looper and creates a serial
 * executor. Each change callback, while some activity is current, posts a media-store query to
 * that executor, which keeps the queries in order and off the main thread. A path that passes the
 * age and keyword checks and differs from lastPath is recorded, and remindIfNeeded then runs on
 * the main executor, asking the model whether the user was already reminded. onDestroy unregisters
 * the observer and stops the executor.
 */
package im.xinda.youdu.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.Locale;

/**
 * Watches the media store for new screenshots. When one is taken while a screen of the app is in
 * front and the user has not been reminded yet, posts "ScreenShotServices" (BaseActivity shows the
 * leak-protection hint). Started by BaseActivity (startForegroundService on O+).
 */
public class ScreenShotService extends Service {

    /** true while the service exists */
    public static volatile boolean CREATE = false;

    /**
     * Posted by remindIfNeeded with no payload; a listener must register under this exact string
     * to receive it.
     */
    public static final String NOTIFICATION_SCREEN_SHOT = "ScreenShotServices";

    /**
     * Same channel id as YouduService, so both foreground notifications end up in one channel.
     */
    private static final String CHANNEL_ID = "youdu_service";
    /**
     * Differs from YouduService's notification id, so the two foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 0x5945;
    /** an image added longer ago than this is not the screenshot just taken */
    private static final long MAX_AGE_SECONDS = 10;
    /**
     * Matched as substrings of the lower-cased directory-plus-name path, so a folder name alone
     * can qualify; entries must stay lower case, because isScreenshot lowercases only the path.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screencap", "截屏", "截图"};

    /**
     * Set in onCreate and nulled in onDestroy after unregistering, so a repeated onDestroy does
     * not unregister it twice.
     */
    private ContentObserver observer;
    /**
     * Serial, so a burst of change callbacks is queried one at a time, and each lastPath check
     * sees the result of the one before.
     */
    private TaskExecutor executor;
    /**
     * Path of the last reported screenshot. Several change callbacks that resolve to the same
     * image path produce only one reminder.
     */
    private String lastPath;

    @Override
    public void onCreate() {
        super.onCreate();
        CREATE = true;
        executor = TaskManager.createSerialExecutor("ScreenShotService");
        // The main-looper handler makes onChange run on the main thread, where onMediaChanged only
        // checks the current activity before handing the query to the executor.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onMediaChanged(uri);
            }
        };
        ContentResolver resolver = getContentResolver();
        try {
            // notifyForDescendants is true, so changes to single-image URIs under the images table
            // also reach the observer. If registration fails, the service keeps running without
            // detection.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (RuntimeException e) {
            Logger.error("ScreenShotService: cannot observe media store", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // started with startForegroundService(): enter the foreground, then leave it
            try {
                startForeground(NOTIFICATION_ID, buildNotification());
            } catch (RuntimeException e) {
                Logger.error("ScreenShotService: startForeground failed", e);
            }
            // STOP_FOREGROUND_REMOVE removes the notification as well, and the service stays a
            // plain started service. This runs even when startForeground threw.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        // If the process is killed, the system does not recreate the service; only the next
        // explicit start brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CREATE = false;
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (executor != null) {
            // Stopped after the observer is unregistered, so no new queries are posted to it.
            executor.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onMediaChanged(final Uri uri) {
        // Nothing is queried while no activity is current. remindIfNeeded checks again after the
        // query, because the app may have left the front in the meantime.
        if (YouduSDK.currentActivity() == null) {
            return;
        }
        executor.post(new Task() {
            @Override
            protected void run() {
                String path = findNewScreenshot(uri);
                if (path == null) {
                    return;
                }
                // The check and the update happen as one step, so a second callback for the same
                // image finds lastPath equal and stops here.
                synchronized (ScreenShotService.this) {
                    if (path.equals(lastPath)) {
                        return;
                    }
                    lastPath = path;
                }
                Logger.info("screenshot taken: " + path);
                // The reminder goes back to the main executor, so the current-activity check and
                // the model call run there.
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() {
                        remindIfNeeded();
                    }
                });
            }
        });
    }

    private static void remindIfNeeded() {
        if (YouduSDK.currentActivity() == null) {
            return;
        }
        YDApiClient.INSTANCE.getModelManager().getOtherModel().hasRemindScreenShot(new TaskCallback<Boolean>() {
            @Override
            public void onFinished(Boolean reminded) {
                // A null answer counts as not reminded, so the notification is still posted.
                if (reminded == null || !reminded) {
                    NotificationCenter.post(NOTIFICATION_SCREEN_SHOT);
                }
            }
        });
    }

    /** Path (or name) of the newest image if it is a screenshot added just now, else null. */
    private String findNewScreenshot(Uri uri) {
        // Queries the callback's URI when it lies under the external images URI, for example a
        // single image; otherwise it queries the whole table. A null uri also falls back to the
        // table.
        Uri target = uri != null && uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Column 1 is RELATIVE_PATH from Q on and DATA below Q; both are read as the directory by
        // index, so the order name, directory, date must not change.
        String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DATE_ADDED}
                : new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(target, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String name = cursor.getString(0);
            String dir = cursor.getString(1);
            long added = cursor.getLong(2);
            // DATE_ADDED is in seconds, hence millis / 1000. abs also rejects rows dated more than
            // 10 s in the future. Example: added 1000, now 1012 gives 12 > 10, so the method
            // returns null.
            if (Math.abs(System.currentTimeMillis() / 1000 - added) > MAX_AGE_SECONDS) {
                return null;
            }
            // Example: dir "Pictures/Screenshots" and name "a.png" give
            // "Pictures/Screenshots/a.png". A null name gives only the directory, and a null
            // directory gives "/a.png".
            String path = (dir != null ? dir : "") + (name != null ? "/" + name : "");
            return isScreenshot(path) ? path : null;
        } catch (RuntimeException e) {
            // no storage permission, or the row vanished
            Logger.error("ScreenShotService: query failed: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenshot(String path) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private Notification buildNotification() {
        CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
        // The channel is created right before the notification that uses it. IMPORTANCE_LOW keeps
        // it silent, and repeated calls reuse the same id.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(name)
                        .setShowBadge(false)
                        .build());
        ApplicationInfo info = getApplicationInfo();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(info.icon != 0 ? info.icon : android.R.drawable.stat_notify_sync)
                .setContentTitle(name)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
