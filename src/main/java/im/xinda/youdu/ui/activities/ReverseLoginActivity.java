/*
 * Turns an external login link into a reverse login. The link carries a hex-encoded token, taken
 * from the URI's last path segment or from a "token" extra, which decodes to JSON. That JSON gives
 * the server settings and the login key. handleIntent stores the raw token, and
 * loadDataAndBindListeners decodes it, logs out any current session, saves the server and starts
 * the login. The outcome comes back through notification handlers, which move on to the login or
 * main screens.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.digest.Hex;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.nio.charset.StandardCharsets;

public class ReverseLoginActivity extends BaseActivity {

    private String rawToken;

    private ImageView loadingView;

    private TextView textTV;


    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        if(uri!=null) {
            String host = uri.getHost();
            String dataString = intent.getDataString();
            rawToken = dataString.substring(dataString.lastIndexOf("/") + 1);
        } else {
            rawToken = intent.getExtras().getString("token");
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.reverse_login;
    }

    @Override
    public void findViewsId() {
        loadingView = (ImageView) findViewById(R.id.loading);
        textTV = (TextView) findViewById(R.id.loading_text);
        textTV.setText(getString(R.string.fs_logining_please_wait, LanguageUtil.getAppName()));
        show();
    }

    @Override
    public void loadDataAndBindListeners() {
        String token = null;
        try {
            // A token that is not valid hex stops here with a toast and finish(), before any
            // logout or server change.
            token = new String(Hex.hexStringToBytes(rawToken), StandardCharsets.UTF_8);
        } catch(Exception e) {
            Logger.error(getString(R.string.wrong_login_info));
            showToast(getString(R.string.wrong_login_info));
            finish();
            return;
        }
        // Runs before the new server setting is saved. When no user is authed it opens the
        // original login screen instead of logging out.
        doLogout();
        ServerInfo info = new ServerInfo();
        JSONObject json = getLoginInfo(token);
        // getIntValue yields 0 for a missing key, so buin becomes "0". The same buin string
        // doubles as the server's display name.
        info.buin = json.getIntValue("buin") + "";
        info.server = json.getString("dnshost");
        info.port = json.getIntValue("dnsport") + "";
        info.name = info.buin + "";
        info.intranet = "";
        String totpSecret = json.getString("loginkey");
        YDLoginModel.getInstance().saveServerSetting(info);
        YDLoginModel.getInstance().reverseLogin(totpSecret, json.getIntValue("buin"));

        YDAnalytics.getInstance().loginStart(6);
    }

    private JSONObject getLoginInfo(String token) {
        // When the outer JSON has a "token" key, that inner token is hex-decoded and parsed
        // instead. If decoding fails, the error is logged and the outer JSON is returned.
        JSONObject json = JSON.parseObject(token);
        // the payload may wrap a further hex-encoded token
        if(json.containsKey("token")) {
            String rawToken = json.getString("token");
            try {
                String info = new String(Hex.hexStringToBytes(rawToken), StandardCharsets.UTF_8);
                return JSON.parseObject(info);
            } catch(Exception e) {
                Logger.error(getString(R.string.wrong_login_info));
            }
        }
        return json;
    }

    private void doLogout() {
        if (!YDLoginModel.isAuthed()) {
            ActivityDispatcher.gotoOriginalLogin(this);
            return;
        }
        showLoadingDialog(getString(R.string.logining_out));
        YDLoginModel.getInstance().logout();
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int errorCode) {
        dismissLoadingDialog();
        ActivityDispatcher.gotoLogin(this);
    }

    public void show() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        loadingView.startAnimation(rotateAnimation);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long gid) {
        // Unregisters this activity before leaving, so later login notifications no longer reach
        // it.
        NotificationCenter.clearHandlers(this);
        Intent intent = getIntent();
        // Forwards the launching intent, flagged with isLogin, to the main screen.
        intent.putExtra("isLogin", true);
        ActivityDispatcher.gotoMain(this, intent);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorCode, String desc) {

    }

}
