/*
 * Picks one push provider per device, registers with it, and later reports the resulting token to
 * the server through the matching receiver or through LoginModel. Both public entry points test in
 * the same order: Huawei, Xiaomi, Meizu, then any device where HeytapPushManager.isSupportPush()
 * is true, then Vivo, otherwise FCM. Because of this, the token is read back from the provider
 * that registered it. OPPO and FCM tokens arrive in callbacks and are cached in ACache under fixed
 * keys. updatePushTokenToYouduServer reads them from there, so it relies on registration having
 * stored a token first.
 */
package im.xinda.youdu.sdk.model

import android.content.Context
import android.os.Build
import android.util.Pair

import com.google.firebase.messaging.FirebaseMessaging
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.huawei.hms.aaid.HmsInstanceId
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient

import im.xinda.youdu.sdk.broadcastreceiver.HuaweiPushService
import im.xinda.youdu.sdk.broadcastreceiver.MeizuBroadcastReceiver
import im.xinda.youdu.sdk.broadcastreceiver.PushMessageReceiverImpl
import im.xinda.youdu.sdk.broadcastreceiver.XiaomiBroadcastReceiver
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.PackageUtils
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.utils.ACache

object PushModel {
    const val FCM_PUSH_TOKEN_KEY = "FCM_TOKEN"
    const val HUAWEI_PUSH_CONNECTED_ERROR = 10000
    const val OPPO_APP_ID = "android_oppo"
    const val GOOGLE_APP_ID = "android_google"
    const val OPPO_PUSH_TOKEN_KEY = "OPPO_TOKEN"

    // try to update push token to youdu server

    fun updatePushTokenToYouduServer() {

        val context = YDApiClient.getContext()

        // MANUFACTURER is compared ignoring case, so "HUAWEI" and "huawei" both match.
        val factory = Build.MANUFACTURER

        if ("huawei".equals(factory, ignoreCase = true)) {

            HuaweiPushService.pushToken(context)

        } else if ("xiaomi".equals(factory, ignoreCase = true)) {

            XiaomiBroadcastReceiver.pushToken(context)

        } else if ("meizu".equals(factory, ignoreCase = true)) {

            MeizuBroadcastReceiver.pushToken(context)

        } else if (HeytapPushManager.isSupportPush()) {

            // OPPO support is tested after the three manufacturer names and before Vivo, so a Vivo
            // device for which isSupportPush returns true takes this path. This order must stay
            // the same as in registerIfSupported.
            val oppoToken = ACache.get(context).getAsString(OPPO_PUSH_TOKEN_KEY)

            LoginModel.getInstance().setToken(oppoToken, OPPO_APP_ID)

        } else if ("vivo".equals(factory, ignoreCase = true)) {

            PushMessageReceiverImpl.pushToken(context)

        } else {

            val fcmToken = ACache.get(context).getAsString(FCM_PUSH_TOKEN_KEY)

            LoginModel.getInstance().setToken(fcmToken, GOOGLE_APP_ID)

        }

    }

    /**
     * Returns the built-in ID for the im.xinda.youdu package. Otherwise it returns the configured
     * Huawei app ID, or an empty string when the config helper or its Huawei config is null.
     */
    private fun getHuaweiAppId(context: Context): String {
        if ("im.xinda.youdu" == PackageUtils.getPackageName(context)) {
            return "YOUR_HUAWEI_APP_ID"
        }
        return YDApiClient.getConfigHelper()?.huaweiPushConfig?.appId.orEmpty()
    }

    /**
     * Three package names use the built-in key and secret. Any other package reads both from
     * oppoPushConfig, and each falls back to an empty string.
     */
    private fun getOppoAppPair(context: Context): Pair<String, String> {
        val result = if ("im.xinda.youdu" == PackageUtils.getPackageName(context)
                || "im.xinda.youdu.internal" == PackageUtils.getPackageName(context)
                || "im.xinda.youdu.internal.debug" == PackageUtils.getPackageName(context)) {
            Pair<String, String>("YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")
        } else {
            val config = YDApiClient.getConfigHelper()?.oppoPushConfig
            Pair<String, String>(config?.appKey.orEmpty(), config?.appSecret.orEmpty())
        }
        return result
    }

    /**
     * Exceptions from init, register or the permission request are logged and swallowed. The
     * caller sees no error, and no token is cached.
     */
    private fun registerOppoPush(context: Context):Unit {
        try {
            HeytapPushManager.init(context, true)
            val key = getOppoAppPair(context)
            Logger.info("vivo key ${key.first}")
            HeytapPushManager.register(context, key.first, key.second, object : ICallBackResultService {
                // The token is cached whatever the code is. This callback is the only place shown
                // that fills OPPO_PUSH_TOKEN_KEY.
                override fun onRegister(code: Int, token: String) {
                    Logger.info("vivo token$token")
                    ACache.get(context).put(OPPO_PUSH_TOKEN_KEY, token)
                }

                override fun onUnRegister(code: Int) {
                }

                override fun onGetPushStatus(code: Int, status: Int) {
                }

                override fun onSetPushTime(code: Int, result: String) {
                }

                override fun onGetNotificationStatus(code: Int, status: Int) {
                }
            })
            HeytapPushManager.requestNotificationPermission()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(e)
        }
    }

    // register if supported

    fun registerIfSupported(context: Context) {

        val factory = Build.MANUFACTURER

        // Initialisation happens for every manufacturer before the branch, so isSupportPush below
        // is queried after init. registerOppoPush initialises again.
        HeytapPushManager.init(context, true)

        if ("huawei".equals(factory, ignoreCase = true)) {

            HuaweiPushService.requestToken(context)

        } else if ("xiaomi".equals(factory, ignoreCase = true)) {

            // Xiaomi notifications already shown are cleared before registering.
            MiPushClient.clearNotification(context)

            XiaomiBroadcastReceiver.register(context)

        } else if ("meizu".equals(factory, ignoreCase = true)) {

            MeizuBroadcastReceiver.register(context)

        } else if (HeytapPushManager.isSupportPush()) {
            //oppo push
            registerOppoPush(context)
        } else if ("vivo".equals(factory, ignoreCase = true)) {

            registerVivoPush(context)

        } else {
            // google fcm push

            registerGooglePush(context)

        }

    }

    private fun registerGooglePush(context: Context) {

        // The token arrives asynchronously. On failure the error is logged and any earlier cached
        // token stays. On success the new token overwrites it. Nothing is sent to the server here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->

            if (!task.isSuccessful) {

                Logger.error(task.exception)

                Logger.error("PushModel Fetching FCM registration token failed")

                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            ACache.get(context).put(FCM_PUSH_TOKEN_KEY, token)
        }
    }

    private fun registerVivoPush(context: Context) {

        PushClient.getInstance(context).initialize()
        // Only the turn-on state is logged. The Vivo token is reported later through
        // PushMessageReceiverImpl.pushToken.
        PushClient.getInstance(context).turnOnPush(IPushActionListener { state ->
            Logger.info("vivo turn on result:$state")
        })
    }

    /**
     * 异步接口获取push token
     * 如果获取token的结果在onNewToken之前 广播里面获取token为空 ，这里同步获取一次
     */
    @Synchronized
    fun requestTokenForHuawei(context: Context) {
        // @Synchronized covers only posting the task. The tasks themselves run later on the global
        // executor and can overlap.
        TaskManager.getGlobalExecutor().post(object : Task() {
            override fun run() {
                try {
                    // getToken blocks the executor thread while it asks HMS for the token, using
                    // the app ID from getHuaweiAppId.
                    val token = HmsInstanceId.getInstance(context).getToken(getHuaweiAppId(context), "HCM")
                    // The server update runs only when the returned token is empty or null. A
                    // non-empty token is not reported from this method.
                    if (StringUtils.isEmptyOrNull(token)) {
                        updatePushTokenToYouduServer()
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }
        })
    }

}
