// Stand-in for the OPPO/Heytap push SDK (com.heytap.msp.push), a vendor push service of other machines
// that is not rebuilt here: it reports push as unsupported, so the app takes its fallback (FCM) path.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public final class HeytapPushManager {

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush() {
        // Fixed false; the real SDK checks the device.
        return false;
    }

    // Unsupported: no registration happens and the callback is never called.
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }

    public static void requestNotificationPermission() {
    }
}
