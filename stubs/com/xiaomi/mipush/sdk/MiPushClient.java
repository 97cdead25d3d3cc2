// Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk), a vendor push service of
// other machines that is not rebuilt here: there are no MiPush notifications to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {

    private MiPushClient() {
    }

    public static void clearNotification(Context context) {
    }
}
