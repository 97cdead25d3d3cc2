/*
 * Turns system network events into a re-check of the network. setNetworkCallback registers at most
 * once, on the application context: on API 24+ a default-network callback for available and lost,
 * and this receiver for the connectivity broadcast before that. Both paths end in
 * onNetworkChanged, which posts a task that logs the reason and calls
 * NetworkDetector.checkRightNow.
 */
package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.NetworkDetector;

/**
 * Network changes: re-checks the network (NetworkDetector posts kNetworkChangedNotification, which
 * AppModel passes to the core and the retry services use to resend). Registered at run time by
 * setNetworkCallback (a default-network callback on Android 7+, this receiver before).
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Read and written under the class lock; set only after registration succeeds, so a later call
     * retries after an exception or a null ConnectivityManager.
     */
    private static boolean registered;

    /** Starts watching the network; called once from AppModel.onAppCreate. */
    public static synchronized void setNetworkCallback(Context context) {
        if (registered || context == null) {
            return;
        }
        // The application context keeps the registration from holding an activity; the given
        // context is used when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        onNetworkChanged("available");
                    }

                    @Override
                    public void onLost(Network network) {
                        onNetworkChanged("lost");
                    }
                });
            } else {
                app.registerReceiver(new ConnectivityChangeReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            // Skipped when registration throws or when the ConnectivityManager is null.
            registered = true;
        } catch (RuntimeException e) {
            Logger.error("cannot watch network changes", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores a null intent and any action other than the connectivity broadcast.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            onNetworkChanged("connectivity action");
        }
    }

    private static void onNetworkChanged(final String reason) {
        // Posting moves the check onto the main executor, whatever thread delivered the event.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() {
                Logger.info("network " + reason);
                NetworkDetector.instance().checkRightNow();
            }
        });
    }
}
