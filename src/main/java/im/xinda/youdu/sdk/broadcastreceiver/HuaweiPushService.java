package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;

import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.ACache;

/**
 * Huawei HMS push: asks HMS for the push token and sends it to the Youdu server. Where HMS is
 * missing or issues no token, push goes through FCM instead.
 */
public final class HuaweiPushService {

    /**
     * Sent with the HMS token; FCM tokens go with PushModel.GOOGLE_APP_ID instead.
     */
    private static final String APP_ID = "android_huawei";
    private static final String TOKEN_KEY = "HUAWEI_TOKEN";
    private static final String TOKEN_SCOPE = "HCM";
    // HMS ConnectionResult.SUCCESS, and the HMS Core version push needs (3.0)
    private static final int HMS_AVAILABLE = 0;
    private static final int HMS_MIN_VERSION = 30000000;

    private HuaweiPushService() {
    }

    /** Sends the HMS token (or, without one, the FCM token) to the server. */
    public static void pushToken(Context context) {
        // With no HMS token cached, the FCM path runs, which fetches a token if it has none.
        String token = ACache.get(context).getAsString(TOKEN_KEY);
        if (StringUtils.isEmptyOrNull(token)) {
            FcmPushFallback.pushToken(context);
            return;
        }
        YDLoginModel.getInstance().setToken(token, APP_ID);
    }

    /** Asks HMS for a token off the main thread (getToken blocks); called at app start. */
    public static void requestToken(Context context) {
        // The global executor keeps the blocking availability check and getToken off the main
        // thread.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                int available = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context, HMS_MIN_VERSION);
                if (available != HMS_AVAILABLE) {
                    Logger.warn("HuaweiPushService HMS not available (" + available + "), using FCM");
                    FcmPushFallback.register(context);
                    return;
                }
                String token;
                try {
                    token = HmsInstanceId.getInstance(context).getToken(getAppId(), TOKEN_SCOPE);
                } catch (Exception e) {
                    Logger.error("HuaweiPushService getToken failed", e);
                    token = null;
                }
                // A thrown getToken and an empty token both end in FCM.
                if (StringUtils.isEmptyOrNull(token)) {
                    Logger.warn("HuaweiPushService HMS issued no token, using FCM");
                    FcmPushFallback.register(context);
                    return;
                }
                // Cached first because pushToken reads the token back from the cache.
                ACache.get(context).put(TOKEN_KEY, token);
                pushToken(context);
            }
        });
    }

    private static String getAppId() {
        ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
        if (helper == null || helper.getHuaweiPushConfig() == null) {
            // "" when no Huawei push config is loaded.
            return "";
        }
        return helper.getHuaweiPushConfig().getAppId();
    }
}
