/*
 * Keeps the screen on for an activity and starts a foreground service alongside it, then undoes
 * both.
 */
package im.xinda.youdu.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import im.xinda.youdu.sdk.service.YouduService;

public class LongLightUtils {
    /**
     * Static and shared by all activities; non-null means the service start has been sent and not
     * yet stopped.
     */
    public static Intent service;

    public static void keepScreenLongLight(Activity activity) {
        //保持长亮的标识
        if (service == null) {
            service = new Intent(activity, YouduService.class);
            service.setAction("START_FOREGROUND");
            // API 26 and later require startForegroundService for a service started from the
            // background.
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(service);
            } else {
                activity.startService(service);
            }
        }
        Window mywindow = activity.getWindow();
        mywindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearScreenLongLight(Activity activity) {
        Window mywindow = activity.getWindow();
        mywindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The stop is sent through the same Intent with a new action. Clearing the field lets the
        // next keepScreenLongLight start the service again.
        if (service != null) {
            service.setAction("STOP_FOREGROUND");
            activity.startService(service);
            service = null;
        }
    }
}
