package im.xinda.youdu.sdk.broadcastreceiver;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.PushModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.ACache;

/**
 * Google FCM as the push channel of a phone whose maker's push service is missing: the same
 * token cache and app id that PushModel uses for other phones.
 */
final class FcmPushFallback {

    private FcmPushFallback() {
    }

    /** Fetches the FCM token into the cache and sends it to the server once it is there. */
    static void register(Context context) {
        fetch(context);
    }

    /** Sends the cached FCM token to the server, fetching it first if there is none yet. */
    static void pushToken(Context context) {
        // A cached token is sent without asking FCM again; FCM is asked only when the cache is
        // empty.
        String token = ACache.get(context).getAsString(PushModel.FCM_PUSH_TOKEN_KEY);
        if (StringUtils.isEmptyOrNull(token)) {
            fetch(context);
            return;
        }
        YDLoginModel.getInstance().setToken(token, PushModel.GOOGLE_APP_ID);
    }

    private static void fetch(Context context) {
        try {
            // The token comes back later on the listener; the catch only covers failures thrown
            // while starting the request.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // On failure nothing is cached or sent; the next register or pushToken call tries
                // again.
                if (!task.isSuccessful() || StringUtils.isEmptyOrNull(task.getResult())) {
                    Logger.error("FcmPushFallback fetching FCM token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                // Cached before sending so a later pushToken can reuse it without a new fetch.
                ACache.get(context).put(PushModel.FCM_PUSH_TOKEN_KEY, token);
                YDLoginModel.getInstance().setToken(token, PushModel.GOOGLE_APP_ID);
            });
        } catch (Exception e) {
            // no FirebaseApp (e.g. a build without google-services config): no push token at all
            Logger.error("FcmPushFallback FCM unavailable", e);
        }
    }
}
