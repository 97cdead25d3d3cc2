/*
 * Keeps two boolean flags in the private "share_session" preferences file: one for sessions and
 * one for last messages. Both read as false until they are set. The setters use apply, which
 * updates the in-memory values at once and writes to disk in the background. A getter called right
 * after a setter therefore already sees the new value.
 */
package im.xinda.youdu.sdk.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import im.xinda.youdu.sdk.impl.YDApiClient;

public class SessionPresenter {
    private static final String SESSION_SHARE = "share_session";
    private static final String LOAD_SESSION = "session";
    private static final String LOAD_MSG = "msg";

    public static boolean isLoadSession() {
        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences(SESSION_SHARE, Context.MODE_PRIVATE);

        // A missing key reads as false.
        return prefs.getBoolean(LOAD_SESSION, false);
    }

    public static boolean isLoadLastMsg() {
        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences(SESSION_SHARE, Context.MODE_PRIVATE);

        return prefs.getBoolean(LOAD_MSG, false);
    }

    public static void setIsLoadSession(boolean isLoadSession) {

        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences(SESSION_SHARE, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(LOAD_SESSION, isLoadSession);
        edit.apply();

    }

    public static void setIsLoadMsg(boolean isLoadMsg) {
        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences(SESSION_SHARE, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(LOAD_MSG, isLoadMsg);
        edit.apply();

    }

}
