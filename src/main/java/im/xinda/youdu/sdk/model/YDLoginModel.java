/*
 * Abstract base for the login model, reached through a lazily created LoginModel singleton. It
 * fixes two host maps (test and online), notification name constants, and static auth and gid
 * queries that read the last account from ApiWrapper. Subclasses implement mobile, user, SMS-code
 * and reverse login, logout and relogin control, server address and setting storage, login type
 * and token handling.
 */
package im.xinda.youdu.sdk.model;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.storage.YDAccountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class YDLoginModel{
    /**
     * Distinct int values for the two login modes.
     */
    public static final int BUIN_MODE = 0;
    public static final int MOBILE_MODE = 1;

    /**
     * domains for test connection.
     */
    public static Map<String, String> TEST_SERVER = new HashMap<String, String>() {
        {
            // Filled by an instance initializer of an anonymous HashMap subclass; the field is
            // public and non-final, so it can be reassigned or modified elsewhere.
            put("felo.me", "https://api.sandbox.chat-service.example");
            put("console.felo.me", "https://api.sandbox.chat-service.example");
            put("dns.felo.me", "https://api.sandbox.chat-service.example");
            put("api.felo.me", "https://api.sandbox.chat-service.example");
            put("open.felo.me", "https://api.sandbox.chat-service.example");
        }
    };

    /**
     * domains for online connection.
     */
    public static Map<String, String> FELO_SERVER = new HashMap<String, String>() {
        {
            // Same five keys as TEST_SERVER; only the console entry uses plain http.
            put("felo.me", "https://chat-service.example");
            put("console.felo.me", "http://console.chat-service.example");
            put("dns.felo.me", "https://dns.chat-service.example");
            put("api.felo.me", "https://api.chat-service.example");
            put("open.felo.me", "https://open.chat-service.example");
        }
    };

    /**
     * the singleton instance.
     */
    private static LoginModel loginModel = null;

    /**
     * static method for getting the singleton instance.
     *
     * @return LoginModel instance.
     */
    public static YDLoginModel getInstance() {
        // Creates the LoginModel on first use; the second null check, made while holding the lock
        // on LoginModel.class, stops two threads that both saw null from each creating one.
        if (loginModel == null) {
            synchronized (LoginModel.class) {
                if (loginModel == null) {
                    loginModel = new LoginModel();
                }
            }
        }
        return loginModel;
    }

    /**
     * Notification names; each value equals its constant's name except kOnLogoutResult, whose
     * value is "onLogoutResult".
     */
    public static final String kLoginSuccNotification = "kLoginSuccNotification";
    public static final String kLoginFailNotification = "kLoginFailNotification";
    public static final String kFetchEnterpriseList = "kFetchEnterpriseList";
    public static final String kFetchServerInfoSucc = "kFetchServerInfoSucc";
    public static final String kConnectStateChangeNotification = "kConnectStateChangeNotification";
    public static final String kSendSmsLoginCodeSucc = "kSendSmsLoginCodeSucc";
    public static final String kSendSmsLoginCodeFailed = "kSendSmsLoginCodeFailed";

    public static final String kVerifySmsCodeSuccess = "kVerifySmsCodeSuccess";
    public static final String kVerifySmsCodeFailed = "kVerifySmsCodeFailed";

    public static final String kOnLogoutResult = "onLogoutResult";

    public static boolean isAuthed() {
        // Reads the last account info from ApiWrapper on every call, so the answer follows the
        // latest stored account rather than a cached flag.
        return ApiWrapper.getInstance().getLastAccountInfo().IsAuthed();
    }

    public static long getGid(){
        return ApiWrapper.getInstance().getLastAccountInfo().GetGid();
    }

    protected abstract YDAccountInfo getAccountInfo();
    public abstract JSONArray toJSONArray(ArrayList<ServInfo> list);

    //login
    public abstract void loginForMobileWithAccount(String mobile,String device);
    public abstract void loginForMobileWithMultiEnterprise(String mobile);
    public abstract void loginForMobile(String mobile);
    public abstract String getMoible();
    public abstract void loginForUser(String buin, int cuorg, String password);
    public abstract void loginForSMSCode(String code);
    public abstract void reverseLogin(String account, int cuorg);
    public abstract void logout();
    public abstract void disconnectAndStopRelogin();
    public abstract void resetLastAccount(boolean isLogout);
    public abstract void setLastInviteKey(String key);
    public abstract String getLastInviteKey();


    //set server address
    public abstract void setServerAddress(String apiAddress, String consoleAddress, String dnsAddress, String feloMeAddress, String openAddress);
    public abstract String getApiAddress();
    public abstract String getConsoleAddress();
    public abstract String getDNSAddress();
    public abstract String getFeloMeAddress();
    public abstract String getOpenAddress();

    public abstract void fetchServerInfo(String buinAddress);
    public abstract void fetchEnterpriseInfo(String mobile);
    /**
     * mobileMode is varargs so callers may omit it; how an absent or present value is read is left
     * to the subclass.
     */
    public abstract void saveServerSetting(ServerInfo serverInfo, boolean... mobileMode);

    public abstract void saveServerSettingForCloud(int buin);
    public abstract void setServerSettingIfExists(boolean... mobileMode);
    public abstract ServerInfo getServerSetting(boolean... mobileMode);
    public abstract void clearServerSetting();
    public abstract void saveLoginType(int type);
    public abstract int getLoginType();
    public abstract void requestLoginSmsCode(String mobile,int cuorg);
    public abstract void requestExtraSMSCode();
    public abstract void setToken(String httpToken,String xToken);
    public abstract String getHttpToken();
}
