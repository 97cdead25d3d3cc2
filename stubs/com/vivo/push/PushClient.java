// Stand-in for the vivo push SDK's PushClient (com.vivo.push), a vendor push service of other machines
// that is not rebuilt here: turning push on always fails with "not supported on this device".
package com.vivo.push;

import android.content.Context;

public final class PushClient {

    // vivo's state code for a system without push support; 0 would mean success
    private static final int STATE_NOT_SUPPORTED = 101;

    private static PushClient instance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    /**
     * Does nothing here, whereas the vivo SDK sets up its push client.
     */
    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) {
            listener.onStateChanged(STATE_NOT_SUPPORTED);
        }
    }
}
