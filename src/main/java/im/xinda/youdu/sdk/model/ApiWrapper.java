/*
 * Wraps one native `Api` instance so app code can call into it and receive its events. Outgoing
 * calls are forwarded to `m_api`, and most first check that they run on the main thread. Incoming
 * events come the other way: the wrapper registers itself as the `ApiCallback` in `Api.CreateApi`,
 * and its `On…` overrides pass each event to one `ApiWrapperCallback` that is held only weakly.
 * The single instance is built lazily by `getInstance`, and building it requires the main thread.
 * Until `setCallback` is given a callback that stays reachable, every forwarded event is silently
 * dropped.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.ApiCallback;
import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PlatformApi;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.TaskManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ApiWrapper extends ApiCallback {

    /**
     * Receiver for the events relayed by the `ApiCallback` overrides below. Most methods mirror an
     * override one to one, but a few are renamed on the way, such as `onFetchEnterpriseList` and
     * `onDnsDetectResult`.
     */
    public interface ApiWrapperCallback {
        void onLoginFailed(int errorCode, String errorMessage);
        void onLoginSucc(long myGid);
        void onConnectStateChanged();

        void onKickOut(long operator, int reason, String desc);
        void onUserState(ArrayList<UserState> users);
        void onRcaUserState(ArrayList<UserState> users);

        void onNewMessage(PushMsgInfo msg);
        void onSessionChanged(PushSessionInfo session);
        void onMobileMsgRemindSwitchChanged(int state);
        void onMsgRead(MsgReadInfo msgRead);

        void onReloginStart();
        void onTransmit(TransmitInfo msg);

        void onNotice(NoticeInfo ntc);
        void onFetchEnterpriseFailed(int errorCode, String errorMessage);
        void onFetchEnterpriseList(ArrayList<EntAccount> list);

        void onSendSmsCodeFailed(int errorCode, String errorMessage);
        void onSendSmsCodeSucc(int buin, int ttl);
        void onVerifySmsCodeFailed(int errorCode, String errorMessage);
        void onVerifySmsCodeSucc();

        /**
         * The failure path still carries a server list, passed through exactly as the `Api`
         * delivered it.
         */
        void onFetchServerInfoFailed(int errorCode, String errorMessage, ArrayList<ServInfo> servInfoList);
        void onFetchServerInfoSucc(ArrayList<ServInfo> servInfoList);

        void onLogoutResult(int errorCode);

        void onStatisDataReceived(String token);

        void onDnsDetectResult(int err, String detail);

        void onTcpServerLoggedIn(String ip, int port);
    }

    /**
     * Built once in the constructor and handed to `Api.CreateApi`, so the `Api` and this platform
     * object are paired for the wrapper's lifetime.
     */
    private final PlatformApi m_platformApi;
    /**
     * Assigned only in the constructor; every forwarding method dereferences it without a check.
     */
    private Api m_api = null;
    /**
     * Starts as a reference to null rather than null itself, so the overrides can always call
     * `get()`. Being weak, it does not keep the callback alive: a caller that keeps no strong
     * reference of its own will stop receiving events once the callback is collected.
     */
    private WeakReference<ApiWrapperCallback> m_callback = new WeakReference<>(null);

    /**
     * Static, so it can run before any instance exists. Null addresses become empty strings before
     * the call, so `Api.SetCloudDnsAddress` never receives null.
     */
    public static void setCloudDnsAddress(String addr1, String addr2, int port){
        String da1 = addr1 == null ? "" : addr1;
        String da2 = addr2 == null ? "" : addr2;
        Api.SetCloudDnsAddress(da1, da2, port);
    }
    private static ApiWrapper gApiWrapper;

    /**
     * The first call creates the instance. Because the constructor asserts the main thread, a
     * first call from another thread throws `IllegalStateException` and leaves `gApiWrapper` null,
     * so the next call tries again.
     */
    public static ApiWrapper getInstance() {
        if (gApiWrapper == null) {
            gApiWrapper = new ApiWrapper();
        }
        return gApiWrapper;
    }

    /**
     * Order matters here: the thread check runs before `Api.CreateApi`, so a wrong-thread
     * construction throws without creating an `Api`. Passing `this` makes the overrides below the
     * `Api`'s event sink.
     */
    private ApiWrapper() {
        m_platformApi = new PlatformApiImpl();
        assertInMainThread();

        m_api = Api.CreateApi(m_platformApi, this);
    }

    public void setCallback(ApiWrapperCallback callback) {
        m_callback = new WeakReference<>(callback);
    }

    /**
     * The `create…Http` factories only pick a service key for `CreateRedirectHttp`. None of them
     * checks the calling thread.
     */
    public RedirectHttp createFeedbackHttp(String reporter) {
        return m_api.CreateRedirectHttp("feedback", reporter);
    }

    public RedirectHttp createUpgradeHttp(String unit) {
        return m_api.CreateRedirectHttp("upgrade", unit);
    }

    public RedirectHttp createStatisHttp(String unit) {
        return m_api.CreateRedirectHttp("statisc", unit);
    }

    /**
     * Uses the same `"statisc"` key as `createStatisHttp`, so both methods ask the `Api` for the
     * same service.
     */
    public RedirectHttp createAnalyticsHttp(String unit) {
        return m_api.CreateRedirectHttp("statisc", unit);
    }

    public RedirectHttp createHelperHttp(String unit) {
        return m_api.CreateRedirectHttp("helper", unit);
    }

    public RedirectHttp CreateRedirectHttpWithFullUrl(String baseurl) {
        return m_api.CreateRedirectHttpWithFullUrl(baseurl);
    }

    public CipherHttp
    createCipherHttp(String uri) {
        return m_api.CreateCipherHttp(uri);
    }

    /**
     * Same as `createCipherHttp`, except that it forwards to `CreateCipherHttpIgnoreAuthed`.
     */
    public CipherHttp
    createCipherHttpIgnoreAuthed(String uri) {
        return m_api.CreateCipherHttpIgnoreAuthed(uri);
    }

    public AudioEncoder createAudioEncoder(String fileName){
        return m_api.CreateAudioEncoder(fileName);
    }

    public AudioDecoder createAudioDecoder(String fileName){
        return m_api.CreateAudioDecoder(fileName);
    }

    /**
     * Main-thread only, like most of the forwarding methods below; a call from another thread
     * throws before reaching `m_api`.
     */
    public void onReceiveKeepAliveAlarm() {
        assertInMainThread();
        m_api.OnReceiveKeepAliveAlarm();
    }

    /**
     * Protected, so it is reachable only from this package or subclasses. Its outcome is reported
     * through the `OnLogoutResult` override, not returned here.
     */
    protected void logout() {
        assertInMainThread();
        m_api.Logout();
    }

    /**
     * Returns the `Api`'s current value on demand. `OnConnectStateChanged` carries no argument, so
     * receivers must call this method to learn the new state.
     */
    public int connectState() {
        assertInMainThread();
        return m_api.ConnectState();
    }

    public void followUserState(ArrayList<Long> gidList) {
        assertInMainThread();
        m_api.FollowUserState(gidList);
    }

    public void unfollowUserState(ArrayList<Long> gidList) {
        assertInMainThread();
        m_api.UnfollowUserState(gidList);
    }

    public void followRcaUserState(ArrayList<Long> gidList) {
        assertInMainThread();
        m_api.FollowRcaUserState(gidList);
    }

    public AccountInfo getLastAccountInfo() {
        assertInMainThread();
        return m_api.GetLastAccountInfo();
    }

    /**
     * `retainBuin` is passed through unchanged; this wrapper keeps no account state of its own.
     */
    public void resetLastAccount(boolean retainBuin) {
        assertInMainThread();
        m_api.ResetLastAccount(retainBuin);
    }

    public void fetchServerInfo(String srvName) {
        assertInMainThread();
        m_api.FetchServerInfo(srvName);
    }

    /**
     * Unlike most methods here, this one and `getHttpToken` skip the thread check and forward
     * directly.
     */
    public String getFullUrl(String fileName, boolean fromCacheOnly) {
        return m_api.GetFullUrl(fileName, fromCacheOnly);
    }

    public String getHttpToken() {
        return m_api.GetHttpToken();
    }

    public void reverseLogin(String tsDesc, int buin) {
        assertInMainThread();
        m_api.ReverseLogin(tsDesc, buin);
    }

    public void setStatisReportResult(boolean succeeded) {
        assertInMainThread();
        m_api.SetStatisReportResult(succeeded);
    }

    /**
     * Only the user name is trimmed, so `"  alice "` reaches the `Api` as `"alice"` while the
     * password is sent exactly as typed. A null `userName` throws `NullPointerException` at the
     * trim, after the thread check but before the `Api` is called.
     */
    public void loginWithUserName(final String userName,
                                  final int buin,
                                  final String password) {
        assertInMainThread();

        final String realUserName = userName.trim();

        m_api.LoginWithUserName(realUserName, buin, password);
    }

    public void requestExtraSmsCode() {
        assertInMainThread();

        m_api.RequestExtraSmsCode();
    }

    public void proceedAccountLoginWithSmsCode(final String smsCode) {
        assertInMainThread();

        m_api.ProceedAccountLoginWithSmsCode(smsCode);
    }

    public void fetchEnterpriseInfo(String realUsername) {
        assertInMainThread();
        m_api.FetchEnterpriseInfo(realUsername);
    }

    /**
     * Trims the user name in the same way as `loginWithUserName`, with the same
     * `NullPointerException` for null.
     */
    public void requestLoginSmsCode(final String userName,
                                    final int buin) {
        assertInMainThread();

        final String realUserName = userName.trim();

        m_api.RequestLoginSmsCode(realUserName, buin);
    }

    public void proceedMobileLoginWithSmsCode(String smsCode) {
        assertInMainThread();

        m_api.ProceedMobileLoginWithSmsCode(smsCode);
    }

    public void verifySmsCode(String smsCode) {
        assertInMainThread();

        m_api.VerifySmsCode(smsCode);
    }

    /**
     * Trims inline, so a null `userName` fails here too, while the password is left untouched.
     */
    public void proceedMobileLoginWithAccount(String userName, String password) {
        assertInMainThread();

        m_api.ProceedMobileLoginWithAccount(userName.trim(), password);
    }

    public void relogin() {
        assertInMainThread();

        m_api.Relogin();
    }

    /**
     * The second argument to `SetNetworkAvailable` is always `true`; callers cannot choose it.
     */
    public void setNetworkAvailable(boolean available) {
        assertInMainThread();

        m_api.SetNetworkAvailable(available, true);
    }

    public void disconnectAndStopRelogin() {
        assertInMainThread();

        m_api.DisconnectAndStopRelogin();
    }

    /**
     * Another method without the main-thread check, like `getHttpToken`.
     */
    public boolean isHttpTokenValid() {
        return m_api.IsHttpTokenValid();
    }

    /**
     * Guard used by most outgoing methods. It throws instead of posting work to the main thread,
     * so callers on other threads must switch threads themselves.
     */
    private void assertInMainThread() {
        if (!TaskManager.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }
    }

    /* Callback Methods */

    @Override
    public void OnLoginFailed(int errCode, String errDesc) {
        // Reads the weak reference once into a local, so the null check and the call see the same
        // object even if it is collected in between. Every override below repeats this pattern.
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onLoginFailed(errCode, errDesc);
        }
    }

    @Override
    public void OnLoginSucc(long myGid) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onLoginSucc(myGid);
        }
    }

    @Override
    public void OnConnectStateChanged() {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onConnectStateChanged();
        }
    }

    @Override
    public void OnKickOut(long operator, int reason, String desc) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onKickOut(operator, reason, desc);
        }
    }

    @Override
    public void OnUserState(ArrayList<UserState> userArray) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onUserState(userArray);
        }
    }

    @Override
    public void OnRcaUserState(ArrayList<UserState> userArray) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onRcaUserState(userArray);
        }
    }

    @Override
    public void OnNewMessage(PushMsgInfo msg) {
        // Logging happens before the callback lookup, so debug builds record the message even when
        // no callback is set and the event is dropped.
        if (Logger.DEBUG) {
            Logger.debug(msg.toString());
        }
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onNewMessage(msg);
        }
    }

    @Override
    public void OnSessionChanged(PushSessionInfo session) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onSessionChanged(session);
        }
    }

    @Override
    public void OnTransmit(TransmitInfo msg) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onTransmit(msg);
        }
    }

    @Override
    public void OnNotice(NoticeInfo ntc) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onNotice(ntc);
        }
    }

    @Override
    public void OnMsgRead(MsgReadInfo msgRead) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onMsgRead(msgRead);
        }
    }

    @Override
    public void OnReloginStart() {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onReloginStart();
        }
    }

    @Override
    public void OnTcpServerLoggedIn(String address, int port) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onTcpServerLoggedIn(address, port);
        }
    }

    @Override
    public void OnFetchEnterpriseInfoFailed(int errCode, String errDesc) {
        // Renamed on the way through: enterprise-info failures reach the receiver as
        // `onFetchEnterpriseFailed`.
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onFetchEnterpriseFailed(errCode, errDesc);
        }
    }

    @Override
    public void OnFetchEnterpriseInfoSucc(ArrayList<EntAccount> array) {
        // Success delivers the `EntAccount` list to `onFetchEnterpriseList`, again as the same
        // list object the `Api` passed in.
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onFetchEnterpriseList(array);
        }
    }

    @Override
    public void OnSendSmsCodeFailed(int errCode, String errDesc) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onSendSmsCodeFailed(errCode, errDesc);
        }
    }

    @Override
    public void OnSendSmsCodeSucc(int buin, int ttl) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onSendSmsCodeSucc(buin, ttl);
        }
    }

    @Override
    public void OnVerifySmsCodeFailed(int errCode, String errDesc) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onVerifySmsCodeFailed(errCode, errDesc);
        }
    }

    @Override
    public void OnVerifySmsCodeSucc() {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onVerifySmsCodeSucc();
        }
    }

    @Override
    public void OnFetchServerInfoFailed(int errCode, String errDesc, ArrayList<ServInfo> servInfoList) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onFetchServerInfoFailed(errCode, errDesc, servInfoList);
        }
    }

    @Override
    public void OnFetchServerInfoSucc(ArrayList<ServInfo> servInfoList) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onFetchServerInfoSucc(servInfoList);
        }
    }

    @Override
    public void OnLogoutResult(int err) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onLogoutResult(err);
        }
    }

    @Override
    public void OnStatisDataReceived(String response) {
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onStatisDataReceived(response);
        }
    }

    /**
     * The only override that returns a value. It reads `R.string.product_id` from the
     * `YDApiClient` context and never consults `m_callback`, so it answers even before
     * `setCallback`. It does depend on `YDApiClient.INSTANCE.getContext()` being available when
     * the `Api` asks.
     */
    @Override
    public String OnGetProductId(){
        return YDApiClient.INSTANCE.getContext().getResources().getString(R.string.product_id);
    }

    @Override
    public void OnDNSDetectResult(int err, String desc) {
        // The `OnDNSDetectResult` spelling from `ApiCallback` maps to `onDnsDetectResult` on the
        // receiver.
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onDnsDetectResult(err, desc);
        }
    }

    @Override
    public void OnMobileMsgRemindSwitchChanged(int on) {
        // The switch state is an int passed through as is; no conversion to a boolean happens
        // here.
        ApiWrapperCallback callback = m_callback.get();
        if (callback != null) {
            callback.onMobileMsgRemindSwitchChanged(on);
        }
    }


    public void setAppOnForeground(boolean isOn) {
        assertInMainThread();
        m_api.SetAppOnForeground(isOn);
    }

    /**
     * Returns whatever `CheckSignature` decides for the given package name and md5 string; the
     * wrapper adds only the thread check.
     */
    public boolean checkSignature(String packageName, String md5) {
        assertInMainThread();
        return m_api.CheckSignature(packageName, md5);
    }

    public void saveAccountInfo() {
        assertInMainThread();
        m_api.SaveAccountInfo();
    }

    public void setAccountIsAuth(boolean isAuth) {
        assertInMainThread();
        m_api.SetAccountIsAuth(isAuth);
    }

    /**
     * No thread check, like the URL and token getters above.
     */
    public String getServerAddr(String srvName) {
        return m_api.GetServerAddr(srvName);
    }

    /**
     * Forwards without a thread check and returns nothing. Any result reported back must arrive
     * through an override, not as a return value.
     */
    public void detectIPADDress(String svrIP, int port) {
        m_api.DetectIpAddress(svrIP, port);
    }
}
