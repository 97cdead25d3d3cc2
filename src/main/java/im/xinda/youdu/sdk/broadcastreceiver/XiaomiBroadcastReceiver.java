package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.Context;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * Xiaomi MiPush. This build carries no MiPush client (the com.xiaomi.mipush.sdk stand-in can only
 * clear notifications, it can neither register nor issue a regId), so push goes through FCM.
 */
public final class XiaomiBroadcastReceiver {

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private XiaomiBroadcastReceiver() {
    }

    /**
     * Never registers with MiPush; it logs a warning and always hands registration to
     * FcmPushFallback.
     */
    public static void register(Context context) {
        Logger.warn("XiaomiBroadcastReceiver MiPush not supported on this device, using FCM");
        FcmPushFallback.register(context);
    }

    public static void pushToken(Context context) {
        FcmPushFallback.pushToken(context);
    }
}
