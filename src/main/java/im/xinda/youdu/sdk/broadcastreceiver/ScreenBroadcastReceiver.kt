package im.xinda.youdu.sdk.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.lib.log.Logger

/**
 * Screen on / off / unlocked. BaseActivity.onStop reads screenOn to tell "screen turned off"
 * from "still in front"; LoginActivity registers an instance while it is resumed.
 */
class ScreenBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // USER_PRESENT, sent on unlock, also counts as screen on.
            Intent.ACTION_SCREEN_ON -> lastScreenOn = true
            Intent.ACTION_SCREEN_OFF -> lastScreenOn = false
            Intent.ACTION_USER_PRESENT -> lastScreenOn = true
            else -> return
        }
        Logger.info("screen: " + intent.action)
    }

    companion object {
        /**
         * Written by onReceive and read from any thread. It starts true, so the screen counts as
         * on before any broadcast.
         */
        @Volatile
        private var lastScreenOn = true

        /** whether the screen is on (interactive); the last broadcast seen if the power service is unavailable */
        val screenOn: Boolean
            get() {
                val context = YouduSDK.getContext() ?: return lastScreenOn
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return lastScreenOn
                // Preferred over lastScreenOn, which only changes while a receiver is registered
                // and can be stale.
                return pm.isInteractive
            }

        /** Registers a new receiver on context; the caller unregisters it with context.unregisterReceiver. */
        fun register(context: Context): ScreenBroadcastReceiver {
            val receiver = ScreenBroadcastReceiver()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // Each call registers a new receiver; calling twice without unregistering gives two.
            context.registerReceiver(receiver, filter)
            return receiver
        }
    }
}
