package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.Context;

import com.vivo.push.PushClient;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * vivo push. PushModel turns vivo push on at start; the vivo client here reports it unsupported
 * and has no regId to give, so the token sent is the FCM one.
 */
public final class PushMessageReceiverImpl {

    // vivo's state for "push turned on"
    private static final int STATE_ON = 0;

    private PushMessageReceiverImpl() {
    }

    public static void pushToken(Context context) {
        // Both branches end by sending the FCM token, so state only changes the log line.
        PushClient.getInstance(context).turnOnPush(state -> {
            // Any state other than on is logged as unsupported.
            if (state != STATE_ON) {
                Logger.warn("PushMessageReceiverImpl vivo push not supported (" + state + "), using FCM");
            } else {
                Logger.warn("PushMessageReceiverImpl vivo push on but no regId client, using FCM");
            }
            FcmPushFallback.pushToken(context);
        });
    }
}
