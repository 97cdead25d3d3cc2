package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.Context;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * Meizu Flyme push. This build carries no Meizu push client, so push goes through FCM.
 */
public final class MeizuBroadcastReceiver {

    private MeizuBroadcastReceiver() {
    }

    /**
     * Always falls back to FCM; nothing Meizu-specific is registered.
     */
    public static void register(Context context) {
        Logger.warn("MeizuBroadcastReceiver Meizu push not supported on this device, using FCM");
        FcmPushFallback.register(context);
    }

    public static void pushToken(Context context) {
        // Sends the FCM token, fetching one first if none is cached.
        FcmPushFallback.pushToken(context);
    }
}
