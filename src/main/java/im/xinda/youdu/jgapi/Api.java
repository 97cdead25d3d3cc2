/*
 * Implements the client core as JSON-over-HTTP calls. Public methods build a request, run call()
 * on the platform task queue through background, and hand the result to ApiCallback on the
 * platform main loop through onMain. Every state change that follows a server answer runs in those
 * main-loop tasks; the HTTP work and the poll thread only pass results back. A successful
 * finishLogin stores the token: applyToken hands it to CoreHttp and saveAccount writes
 * account.json. It then starts pollLoop, which long-polls push.poll from the login cursor and
 * dispatches events until stopPoller changes the generation. endSession, Logout, kick-outs and
 * SetAccountIsAuth(false) undo this: they stop the poller, withhold the token and save.
 */
package im.xinda.youdu.jgapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The core in Java (replaces the native library). It keeps the account and the session, talks to
 * the server set by SetCloudDnsAddress over plain HTTP and reports through ApiCallback on the main loop.
 * stubs/server (the server stand-in) serves these calls and the /v3/api paths of CipherHttp.
 * Core calls (POST JSON, answer {"status":{"code":0,"msg":""}, ...}):
 * <pre>
 * /v3/api/jgcore/login      {type:"account"|"mobile"|"key", userName, password, buin, mobile, smsCode, loginKey,
 *                            deviceId, deviceType, deviceName, clientVer, osVer, lcid, productId}
 *                           -> {token, gid, buin, orgId, userName, identifyToken, serverType, serverVer, cursor,
 *                               user:{chsName, engName, email, gender, phone, mobile}}
 *                              (code 311: account login needs an SMS code; the answer has the masked mobile)
 * /v3/api/jgcore/relogin    {gid, buin} + header X-Youdu-Token -> as login
 * /v3/api/jgcore/logout     {}
 * /v3/api/jgcore/sms.send   {type, userName | mobile, buin} -> {ttl}
 * /v3/api/jgcore/sms.verify {mobile, buin, smsCode}
 * /v3/api/jgcore/ent.list   {mobile} -> {accounts:[{buin, account, name, entName}]}
 * /v3/api/jgcore/server.info {name} -> {servers:[{buin, name, addr, port}]}
 * /v3/api/jgcore/user.state.follow|unfollow {gids:[], rca} -> {users:[{gid, state}]}
 * /v3/api/jgcore/push.poll  {cursor, wait} -> {cursor, events:[{type, ...}]} (the poll starts at the login's
 *                           cursor; cursor 0 answers the current one); types: msg {sessionId, msgId,
 *                           sessionVer}, session {sessionId, sessionVer}, read {sessionId, msgId},
 *                           notice|transmit {dataType, content}, state {users, rca}, kickout {operator, reason,
 *                           desc}, msgRemind {on}, statis {data}. HTTP 401 ends the session (kick-out).
 * </pre>
 */
public final class Api {
    /**
     * ConnectState returns one of these values. setConnectState calls OnConnectStateChanged only
     * when the value actually changes.
     */
    public static final int CONNECT_STATE_DISCONNECTED = 0;
    public static final int CONNECT_STATE_CONNECTING = 1;
    public static final int CONNECT_STATE_CONNECTED = 2;

    /** login error: the server can't be reached (LoginPresenter offers the server settings) */
    public static final int ERR_CONNECT = 302;
    /** server answer to an account login that needs an SMS code (LoginActivity opens the code page) */
    public static final int ERR_NEED_SMS_CODE = 311;

    static final String PATH_LOGIN = "/v3/api/jgcore/login";
    static final String PATH_RELOGIN = "/v3/api/jgcore/relogin";
    static final String PATH_LOGOUT = "/v3/api/jgcore/logout";
    static final String PATH_SMS_SEND = "/v3/api/jgcore/sms.send";
    static final String PATH_SMS_VERIFY = "/v3/api/jgcore/sms.verify";
    static final String PATH_ENT_LIST = "/v3/api/jgcore/ent.list";
    static final String PATH_SERVER_INFO = "/v3/api/jgcore/server.info";
    static final String PATH_STATE_FOLLOW = "/v3/api/jgcore/user.state.follow";
    static final String PATH_STATE_UNFOLLOW = "/v3/api/jgcore/user.state.unfollow";
    static final String PATH_POLL = "/v3/api/jgcore/push.poll";

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * The server is asked to hold a poll for up to 20 s. The 45 s read timeout leaves room above
     * that, so a held poll is not cut off and reported as a connect error.
     */
    private static final int POLL_WAIT_SECONDS = 20;
    private static final int POLL_READ_TIMEOUT = 45000;

    /**
     * Static so that the static log() can reach it. CreateApi sets it, and it is null when the
     * platform offers none, in which case log drops messages.
     */
    private static volatile LogQueue sLogQueue;

    private final PlatformApi mPlatform;
    private final ApiCallback mCallback;
    private final AccountInfo mAccount = new AccountInfo();
    private final File mAccountFile;

    private int mConnectState = CONNECT_STATE_DISCONNECTED;
    private boolean mNetworkAvailable = true;
    private volatile boolean mForeground = true;
    private boolean mReloginAllowed = true;
    /**
     * Set by login and cleared when the answer reaches the main loop. Relogin returns early while
     * it is set, so a resume never overlaps a login.
     */
    private boolean mLoginInFlight;
    /**
     * Relogin backoff in ms: 0 after a successful login, then 5000, 10000, 20000, 40000, capped at
     * 60000.
     */
    private int mReloginDelay;
    private boolean mStatisReportOk = true;

    /** the account login waiting for an SMS code, and the mobile login in progress */
    private JSONObject mPendingAccountLogin;
    private String mMobile = "";
    private int mMobileBuin;
    private String mSmsCode = "";

    private final Object mPollLock = new Object();
    /**
     * Identifies the poll loop that may act. startPoller and stopPoller both increment it, so an
     * older loop sees pollCurrent false, stops, and has its queued main-loop work ignored.
     * mPollLock guards this field and mPolling, and pause also waits on it.
     */
    private int mPollGeneration;
    private boolean mPolling;

    private Api(PlatformApi platformApi, ApiCallback callback) {
        mPlatform = platformApi;
        mCallback = callback;
        mAccountFile = accountFile(platformApi);
        // The saved account is loaded before applyToken, so CoreHttp starts with the saved token
        // when the file said the account was authed.
        loadAccount();
        applyToken();
    }

    public static Api CreateApi(PlatformApi platformApi, ApiCallback callback) {
        try {
            // If the platform throws here, logging stays off rather than creation failing.
            sLogQueue = platformApi.GetLogQueue();
        } catch (RuntimeException ignored) {
            sLogQueue = null;
        }
        final Api api = new Api(platformApi, callback);
        // Resumes only when the saved file said authed and kept a token; Relogin checks the same
        // again when it runs.
        if (api.mAccount.IsAuthed() && api.mAccount.httpToken().length() > 0) {
            // resume the saved session once the app has finished starting
            api.onMain(new Runnable() {
                @Override
                public void run() {
                    api.Relogin();
                }
            });
        }
        return api;
    }

    /** Server of the enterprise: address, intranet address, port (0 or -1: none / default). */
    public static void SetCloudDnsAddress(String address, String intranetAddress, int port) {
        // Blank or null addresses count as "no setting" only once a server is known. With no base
        // URL yet, CoreHttp.setServer still receives the blank values.
        if ((address == null || address.trim().isEmpty()) && (intranetAddress == null || intranetAddress.trim().isEmpty())
                && CoreHttp.baseUrl().length() > 0) {
            // no address (a cleared setting): the core stays with the server it used, as the native core keeps
            // its session's server (and has a built-in cloud address): a wipe's report after the app cleared
            // its setting, a logout, still reach it
            log(LogQueue.LEVEL_INFO, "no server set; the session stays with " + CoreHttp.baseUrl());
            return;
        }
        CoreHttp.setServer(address, intranetAddress, port);
        log(LogQueue.LEVEL_INFO, "server set to " + CoreHttp.baseUrl());
    }

    static void log(int level, String message) {
        LogQueue queue = sLogQueue;
        if (queue != null) {
            queue.Put(level, "jgapi: " + message);
        }
    }

    /* ---- transports ---- */

    public CipherHttp CreateCipherHttp(String uri) {
        return new CipherHttp(uri, true);
    }

    public CipherHttp CreateCipherHttpIgnoreAuthed(String uri) {
        return new CipherHttp(uri, false);
    }

    public RedirectHttp CreateRedirectHttp(String service, String unit) {
        return new RedirectHttp(service, unit, false);
    }

    public RedirectHttp CreateRedirectHttpWithFullUrl(String url) {
        return new RedirectHttp("", url, true);
    }

    public AudioEncoder CreateAudioEncoder(String fileName) {
        return new AudioEncoder(fileName);
    }

    public AudioDecoder CreateAudioDecoder(String fileName) {
        return new AudioDecoder(fileName);
    }

    /** base URL of the server (every service is on it), "" when none is set */
    public String GetServerAddr(String serviceName) {
        return CoreHttp.baseUrl();
    }

    public String GetFullUrl(String path, boolean fromCacheOnly) {
        return CoreHttp.fullUrl(path);
    }

    public String GetHttpToken() {
        // The token is withheld while the account is not authed, even if one is still stored.
        // IsHttpTokenValid and followState depend on this.
        return mAccount.IsAuthed() ? mAccount.httpToken() : "";
    }

    public boolean IsHttpTokenValid() {
        return GetHttpToken().length() > 0;
    }

    // true when the MD5 of one of the installed package's signing certificates is md5 (hex)
    public boolean CheckSignature(String packageName, String md5) {
        // Any failure, such as an unknown package, is logged and counts as no match.
        try {
            android.content.pm.Signature[] signatures = im.xinda.youdu.sdk.YouduSDK.getContext().getPackageManager()
                    .getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            for (android.content.pm.Signature signature : signatures) {
                byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Each byte becomes two lower-case hex digits (0x0a gives "0a"). The
                    // comparison ignores case, so an upper-case md5 argument matches too.
                    hex.append(String.format("%02x", b));
                }
                if (hex.toString().equalsIgnoreCase(md5)) {
                    return true;
                }
            }
        } catch (Exception e) {
            im.xinda.youdu.sdk.lib.log.Logger.error(e);
        }
        return false;
    }

    /* ---- account ---- */

    public AccountInfo GetLastAccountInfo() {
        // Returns the live object: setters called on it change what SaveAccountInfo writes.
        return mAccount;
    }

    public void SaveAccountInfo() {
        saveAccount();
    }

    public void SetAccountIsAuth(boolean isAuth) {
        // The token is applied before saving so CoreHttp and the file agree. false also stops push
        // and reports disconnected, but unlike endSession it keeps the stored token.
        mAccount.setAuthed(isAuth);
        applyToken();
        if (!isAuth) {
            stopPoller();
            setConnectState(CONNECT_STATE_DISCONNECTED);
        }
        saveAccount();
    }

    public void ResetLastAccount(boolean retainBuin) {
        // The poller is stopped first, so results of an in-flight poll fail pollCurrent and never
        // act on the account being cleared.
        stopPoller();
        mAccount.reset(retainBuin);
        applyToken();
        mPendingAccountLogin = null;
        setConnectState(CONNECT_STATE_DISCONNECTED);
        saveAccount();
    }

    /* ---- login ---- */

    public void LoginWithUserName(String userName, int buin, String password) {
        JSONObject request = loginRequest("account");
        request.put("userName", userName);
        request.put("buin", buin);
        request.put("password", password);
        // Kept so RequestExtraSmsCode and ProceedAccountLoginWithSmsCode can repeat this login
        // when the server answers ERR_NEED_SMS_CODE; a successful login clears it.
        mPendingAccountLogin = request;
        login(PATH_LOGIN, request);
    }

    public void RequestExtraSmsCode() {
        JSONObject pending = mPendingAccountLogin;
        if (pending == null) {
            // With no account login pending, the failure is reported with ERR_CONNECT and no
            // request is sent.
            mCallback.OnSendSmsCodeFailed(ERR_CONNECT, "no login waiting for a code");
            return;
        }
        JSONObject request = new JSONObject();
        request.put("type", "account");
        request.put("userName", pending.getString("userName"));
        request.put("buin", pending.getIntValue("buin"));
        sendSmsCode(request, pending.getIntValue("buin"));
    }

    public void ProceedAccountLoginWithSmsCode(String smsCode) {
        JSONObject pending = mPendingAccountLogin;
        if (pending == null) {
            mCallback.OnLoginFailed(ERR_CONNECT, "no login waiting for a code");
            return;
        }
        // Cloned so the stored request stays without smsCode, and each code attempt starts again
        // from the original.
        JSONObject request = (JSONObject) pending.clone();
        request.put("smsCode", smsCode);
        login(PATH_LOGIN, request);
    }

    public void FetchEnterpriseInfo(final String mobile) {
        // Kept for the mobile-login steps that follow, such as VerifySmsCode and
        // ProceedMobileLoginWithAccount.
        mMobile = mobile == null ? "" : mobile;
        final JSONObject request = new JSONObject();
        request.put("mobile", mMobile);
        background(new Runnable() {
            @Override
            public void run() {
                final CoreResult result = call(PATH_ENT_LIST, request, 0);
                final ArrayList<EntAccount> accounts = new ArrayList<>();
                JSONArray array = result.body == null ? null : result.body.getJSONArray("accounts");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject a = array.getJSONObject(i);
                        accounts.add(new EntAccount(a.getIntValue("buin"), a.getString("account"),
                                a.getString("name"), a.getString("entName")));
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Success depends only on code 0; an empty list with code 0 is still
                        // reported as success.
                        if (result.code == 0) {
                            mCallback.OnFetchEnterpriseInfoSucc(accounts);
                        } else {
                            mCallback.OnFetchEnterpriseInfoFailed(result.code, result.desc);
                        }
                    }
                });
            }
        });
    }

    public void RequestLoginSmsCode(String mobile, int buin) {
        mMobile = mobile == null ? "" : mobile;
        // ProceedMobileLoginWithSmsCode, VerifySmsCode and ProceedMobileLoginWithAccount read
        // these two fields, so this call must come before them.
        mMobileBuin = buin;
        JSONObject request = new JSONObject();
        request.put("type", "mobile");
        request.put("mobile", mMobile);
        request.put("buin", buin);
        sendSmsCode(request, buin);
    }

    public void ProceedMobileLoginWithSmsCode(String smsCode) {
        JSONObject request = loginRequest("mobile");
        request.put("mobile", mMobile);
        request.put("buin", mMobileBuin);
        request.put("smsCode", smsCode);
        // A mobile login drops any pending account login. After this, RequestExtraSmsCode reports
        // that no login is waiting.
        mPendingAccountLogin = null;
        login(PATH_LOGIN, request);
    }

    /** mobile login into one of several enterprises: check the code, then ProceedMobileLoginWithAccount */
    public void VerifySmsCode(final String smsCode) {
        final JSONObject request = new JSONObject();
        request.put("mobile", mMobile);
        request.put("buin", mMobileBuin);
        request.put("smsCode", smsCode);
        background(new Runnable() {
            @Override
            public void run() {
                final CoreResult result = call(PATH_SMS_VERIFY, request, 0);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result.code == 0) {
                            // The code is kept only after the server accepted it;
                            // ProceedMobileLoginWithAccount sends it with the chosen account.
                            mSmsCode = smsCode == null ? "" : smsCode;
                            mCallback.OnVerifySmsCodeSucc();
                        } else {
                            mCallback.OnVerifySmsCodeFailed(result.code, result.desc);
                        }
                    }
                });
            }
        });
    }

    public void ProceedMobileLoginWithAccount(String userName, String password) {
        JSONObject request = loginRequest("account");
        request.put("userName", userName);
        request.put("password", password);
        request.put("buin", mMobileBuin);
        request.put("mobile", mMobile);
        request.put("smsCode", mSmsCode);
        mPendingAccountLogin = null;
        login(PATH_LOGIN, request);
    }

    /** login with a one-time key handed over by another app or a deep link */
    public void ReverseLogin(String loginKey, int buin) {
        JSONObject request = loginRequest("key");
        request.put("loginKey", loginKey);
        request.put("buin", buin);
        mPendingAccountLogin = null;
        login(PATH_LOGIN, request);
    }

    /** resumes the saved session (token) after a restart or a lost connection */
    public void Relogin() {
        // Skips when there is no saved session or a login answer is still due. Resetting
        // mReloginAllowed lets an earlier DisconnectAndStopRelogin stop blocking scheduled
        // retries.
        if (!mAccount.IsAuthed() || mAccount.httpToken().length() == 0 || mLoginInFlight) {
            return;
        }
        mReloginAllowed = true;
        mCallback.OnReloginStart();
        JSONObject request = loginRequest("token");
        request.put("gid", mAccount.GetGid());
        request.put("buin", mAccount.GetBuin());
        login(PATH_RELOGIN, request);
    }

    public void Logout() {
        stopPoller();
        mPendingAccountLogin = null;
        // Captured before the background hop. The server logout is sent only when a token exists,
        // and the local session ends with OnLogoutResult(0) whatever the server answers.
        final boolean hadSession = IsHttpTokenValid();
        background(new Runnable() {
            @Override
            public void run() {
                if (hadSession) {
                    CoreResult result = call(PATH_LOGOUT, new JSONObject(), 0);
                    if (result.code != 0) {
                        log(LogQueue.LEVEL_WARNING, "server logout failed: " + result.code + " " + result.desc);
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        endSession();
                        mCallback.OnLogoutResult(0);
                    }
                });
            }
        });
    }

    public void FetchServerInfo(String enterpriseName) {
        final JSONObject request = new JSONObject();
        request.put("name", enterpriseName);
        background(new Runnable() {
            @Override
            public void run() {
                final CoreResult result = call(PATH_SERVER_INFO, request, 0);
                final ArrayList<ServInfo> servers = new ArrayList<>();
                JSONArray array = result.body == null ? null : result.body.getJSONArray("servers");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject s = array.getJSONObject(i);
                        servers.add(new ServInfo(s.getIntValue("buin"), s.getString("name"),
                                s.getString("addr"), s.getIntValue("port")));
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // A code-0 answer with no servers is reported as a failure with an empty
                        // description.
                        if (result.code == 0 && !servers.isEmpty()) {
                            mCallback.OnFetchServerInfoSucc(servers);
                        } else {
                            mCallback.OnFetchServerInfoFailed(result.code, result.code == 0 ? "" : result.desc, servers);
                        }
                    }
                });
            }
        });
    }

    /** checks that ip:port accepts connections; only a failure is reported (OnDNSDetectResult) */
    public void DetectIpAddress(final String ip, final int port) {
        background(new Runnable() {
            @Override
            public void run() {
                // A port of 0 or less falls back to 80; probe waits up to 5 s for the TCP connect.
                final String error = probe(ip, port > 0 ? port : 80);
                if (error != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.OnDNSDetectResult(ERR_CONNECT, error);
                        }
                    });
                }
            }
        });
    }

    /* ---- connection ---- */

    public int ConnectState() {
        return mConnectState;
    }

    public void SetNetworkAvailable(boolean available, boolean reconnectNow) {
        mNetworkAvailable = available;
        // The poller is not stopped here; its next answer posts its own state again.
        if (!available) {
            setConnectState(CONNECT_STATE_DISCONNECTED);
            return;
        }
        if (reconnectNow) {
            reconnectIfNeeded();
        }
    }

    public void SetAppOnForeground(boolean foreground) {
        mForeground = foreground;
        if (foreground) {
            reconnectIfNeeded();
        }
    }

    public void OnReceiveKeepAliveAlarm() {
        reconnectIfNeeded();
    }

    public void DisconnectAndStopRelogin() {
        // Blocks scheduled relogins and reconnectIfNeeded until the next Relogin or login sets it
        // back.
        mReloginAllowed = false;
        stopPoller();
        setConnectState(CONNECT_STATE_DISCONNECTED);
    }

    public void SetStatisReportResult(boolean succeeded) {
        mStatisReportOk = succeeded;
    }

    public void FollowUserState(ArrayList<Long> gids) {
        followState(PATH_STATE_FOLLOW, gids, false, true);
    }

    public void UnfollowUserState(ArrayList<Long> gids) {
        followState(PATH_STATE_UNFOLLOW, gids, false, false);
    }

    public void FollowRcaUserState(ArrayList<Long> gids) {
        followState(PATH_STATE_FOLLOW, gids, true, true);
    }

    /* ---- internals ---- */

    private JSONObject loginRequest(String type) {
        JSONObject request = new JSONObject();
        request.put("type", type);
        // Client details are best effort: on a RuntimeException the request keeps only the fields
        // put so far, and the login goes ahead.
        try {
            ApiClient client = mPlatform.GetApiClient();
            if (client != null) {
                request.put("deviceId", client.DeviceId());
                request.put("deviceType", client.DeviceType());
                request.put("deviceName", client.DeviceName());
                request.put("clientVer", client.Version());
                request.put("osVer", client.OsVersion());
                request.put("lcid", client.Lcid());
            }
            request.put("productId", mCallback.OnGetProductId());
        } catch (RuntimeException e) {
            log(LogQueue.LEVEL_WARNING, "client info unavailable: " + e);
        }
        return request;
    }

    private void login(final String path, final JSONObject request) {
        mReloginAllowed = true;
        mLoginInFlight = true;
        setConnectState(CONNECT_STATE_CONNECTING);
        background(new Runnable() {
            @Override
            public void run() {
                // call runs on the task queue and its result is applied on the main loop.
                // mLoginInFlight is cleared before finishLogin, so a retry it schedules can pass
                // Relogin's check.
                final CoreResult result = call(path, request, 0);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        mLoginInFlight = false;
                        finishLogin(path, request, result);
                    }
                });
            }
        });
    }

    private void finishLogin(String path, JSONObject request, CoreResult result) {
        boolean relogin = PATH_RELOGIN.equals(path);
        String token = result.body == null ? null : result.body.getString("token");
        // A relogin answer may leave out the token, and the saved one is then kept. A login whose
        // answer has no token is turned into an ERR_CONNECT failure.
        if (result.code == 0 && relogin && (token == null || token.length() == 0)) {
            token = mAccount.httpToken();
        }
        if (result.code == 0 && (token == null || token.length() == 0)) {
            result = new CoreResult(ERR_CONNECT, "login answer without token", null, 0);
        }
        if (result.code != 0) {
            setConnectState(CONNECT_STATE_DISCONNECTED);
            // Only an unreachable server on relogin is retried with backoff, and the session is
            // kept. Any other relogin error ends the session before OnLoginFailed; for example, a
            // non-JSON 401 or 403 comes back from call as code 401 or 403.
            if (relogin && result.code == ERR_CONNECT) {
                scheduleRelogin();
                return;
            }
            if (relogin) {
                endSession();
            }
            if (result.code == ERR_NEED_SMS_CODE && result.body != null && result.body.containsKey("mobile")) {
                // the (masked) mobile the code goes to, which the code page shows
                mAccount.SetMobile(result.body.getString("mobile"));
            }
            mCallback.OnLoginFailed(result.code, result.desc);
            return;
        }

        mReloginDelay = 0;
        // update runs first. userName and buin are then taken from the request when the answer
        // leaves them out, so an account login for buin 100 whose answer lacks buin still stores
        // 100.
        mAccount.update(result.body);
        if (!result.body.containsKey("userName") && request.containsKey("userName")) {
            mAccount.setUserName(request.getString("userName"));
        }
        if (!result.body.containsKey("buin") && request.containsKey("buin")) {
            mAccount.setBuin(request.getIntValue("buin"));
        }
        // The token and authed are set, applied and saved before the connected state and
        // callbacks, so a restart after this point resumes with the new token. The poller starts
        // last.
        mAccount.setHttpToken(token);
        mAccount.setAuthed(true);
        applyToken();
        saveAccount();
        mPendingAccountLogin = null;
        setConnectState(CONNECT_STATE_CONNECTED);
        mCallback.OnTcpServerLoggedIn(CoreHttp.server(), CoreHttp.port());
        mCallback.OnLoginSucc(mAccount.GetGid());
        // the push queue is read from where the server stood at login: nothing sent meanwhile is missed
        startPoller(result.body.getLongValue("cursor"));
    }

    private void scheduleRelogin() {
        if (!mReloginAllowed || !mAccount.IsAuthed()) {
            return;
        }
        // Delays run 5000, 10000, 20000, 40000, 60000, 60000 ms; only a successful login resets
        // the delay to 0.
        mReloginDelay = mReloginDelay == 0 ? 5000 : Math.min(mReloginDelay * 2, 60000);
        mPlatform.GetMainLoop().PostDelayed(task(new Runnable() {
            @Override
            public void run() {
                // Checked again when the delay ends: the network may have dropped, relogin may
                // have been turned off, or a login may have started polling in the meantime.
                if (mReloginAllowed && mNetworkAvailable && !isPolling()) {
                    Relogin();
                }
            }
        }), mReloginDelay);
    }

    private void reconnectIfNeeded() {
        if (!mAccount.IsAuthed() || !mReloginAllowed || !mNetworkAvailable) {
            return;
        }
        // With a live poller, a reconnect only wakes it from pause so it polls at once. Otherwise
        // Relogin runs, but only from the disconnected state, not while connecting.
        if (isPolling()) {
            synchronized (mPollLock) {
                mPollLock.notifyAll();
            }
        } else if (mConnectState == CONNECT_STATE_DISCONNECTED) {
            Relogin();
        }
    }

    /** local end of the session: not authed, no token, no push */
    private void endSession() {
        // Unlike SetAccountIsAuth(false), this also erases the stored token, leaving Relogin and
        // CreateApi nothing to resume.
        stopPoller();
        mAccount.setAuthed(false);
        mAccount.setHttpToken("");
        applyToken();
        saveAccount();
        setConnectState(CONNECT_STATE_DISCONNECTED);
    }

    private void kickOut(long operator, int reason, String desc) {
        endSession();
        mCallback.OnKickOut(operator, reason, desc == null ? "" : desc);
    }

    private void sendSmsCode(final JSONObject request, final int buin) {
        background(new Runnable() {
            @Override
            public void run() {
                final CoreResult result = call(PATH_SMS_SEND, request, 0);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result.code == 0) {
                            // Falls back to the buin asked for and a 60 s ttl when the answer
                            // leaves them out.
                            int answeredBuin = result.body.containsKey("buin") ? result.body.getIntValue("buin") : buin;
                            int ttl = result.body.containsKey("ttl") ? result.body.getIntValue("ttl") : 60;
                            mCallback.OnSendSmsCodeSucc(answeredBuin, ttl);
                        } else {
                            mCallback.OnSendSmsCodeFailed(result.code, result.desc);
                        }
                    }
                });
            }
        });
    }

    private void followState(final String path, ArrayList<Long> gids, final boolean rca, final boolean report) {
        // Nothing is sent without a session or when there are no gids.
        if (!IsHttpTokenValid() || gids == null || gids.isEmpty()) {
            return;
        }
        final JSONObject request = new JSONObject();
        // Copied, so later changes to the caller's list do not reach the request sent in the
        // background.
        request.put("gids", new ArrayList<>(gids));
        request.put("rca", rca);
        background(new Runnable() {
            @Override
            public void run() {
                CoreResult result = call(path, request, 0);
                // Unfollow passes report=false, so its answer is not parsed; a failed call is
                // dropped without a callback in every case.
                if (result.code != 0 || !report) {
                    return;
                }
                final ArrayList<UserState> states = userStates(result.body.getJSONArray("users"));
                if (states.isEmpty()) {
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (rca) {
                            mCallback.OnRcaUserState(states);
                        } else {
                            mCallback.OnUserState(states);
                        }
                    }
                });
            }
        });
    }

    private static ArrayList<UserState> userStates(JSONArray users) {
        ArrayList<UserState> states = new ArrayList<>();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                JSONObject u = users.getJSONObject(i);
                states.add(new UserState(u.getLongValue("gid"), u.getIntValue("state")));
            }
        }
        return states;
    }

    private void setConnectState(int state) {
        // The callback fires only on a change, so repeated DISCONNECTED posts from a failing
        // poller notify once.
        if (mConnectState != state) {
            mConnectState = state;
            mCallback.OnConnectStateChanged();
        }
    }

    /* ---- push by polling ---- */

    private boolean isPolling() {
        synchronized (mPollLock) {
            return mPolling;
        }
    }

    private void startPoller(final long cursor) {
        final int generation;
        synchronized (mPollLock) {
            // The new generation retires any loop left from an earlier login, and notifyAll wakes
            // that loop from pause so it notices.
            generation = ++mPollGeneration;
            mPolling = true;
            mPollLock.notifyAll();
        }
        mPlatform.GetThreadFactory().StartThread(new AsyncTask() {
            @Override
            public void Execute() {
                pollLoop(generation, cursor);
            }
        });
    }

    private void stopPoller() {
        synchronized (mPollLock) {
            // Leaves no current generation, so the running loop exits once its present call
            // returns, and anything it posted to the main loop is ignored.
            mPollGeneration++;
            mPolling = false;
            mPollLock.notifyAll();
        }
    }

    private boolean pollCurrent(int generation) {
        synchronized (mPollLock) {
            return generation == mPollGeneration;
        }
    }

    private void pollLoop(final int generation, long cursor) {
        int failures = 0;
        while (pollCurrent(generation)) {
            JSONObject request = new JSONObject();
            request.put("cursor", cursor);
            request.put("wait", POLL_WAIT_SECONDS);
            CoreResult result = call(PATH_POLL, request, POLL_READ_TIMEOUT);
            // Checked again after the blocking call, which may have lasted up to the read timeout
            // while the poller was stopped or replaced.
            if (!pollCurrent(generation)) {
                break;
            }
            // A server without push.poll ends polling for this session. mPolling then clears, and
            // reconnectIfNeeded will Relogin only when disconnected.
            if (result.http == 404) {
                log(LogQueue.LEVEL_WARNING, "server has no " + PATH_POLL + ": no push");
                break;
            }
            // A 401 ends the session. The kick-out, with operator 0 and reason -1, runs on the
            // main loop and only if this loop is still current.
            if (result.http == 401) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (pollCurrent(generation)) {
                            kickOut(0, -1, "session expired");
                        }
                    }
                });
                break;
            }
            if (result.code != 0) {
                failures++;
                postConnectState(generation, CONNECT_STATE_DISCONNECTED);
                // The wait grows by 3 s per failure in a row, up to 30 s (3000, 6000, ..., 30000
                // from the tenth failure on). reconnectIfNeeded can cut it short with notifyAll.
                pause(Math.min(30000, 3000L * failures));
                continue;
            }
            failures = 0;
            postConnectState(generation, CONNECT_STATE_CONNECTED);
            // The cursor advances only when the answer carries one; otherwise the next poll
            // repeats from the same point.
            if (result.body.containsKey("cursor")) {
                cursor = result.body.getLongValue("cursor");
            }
            final JSONArray events = result.body.getJSONArray("events");
            // After events the loop polls again at once. An empty answer waits 2 s in the
            // foreground or 15 s in the background.
            if (events != null && !events.isEmpty()) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (pollCurrent(generation)) {
                            dispatch(events);
                        }
                    }
                });
            } else {
                pause(mForeground ? 2000 : 15000);
            }
        }
        synchronized (mPollLock) {
            // Only the current loop clears mPolling, so a retired loop never marks a newer one as
            // stopped.
            if (generation == mPollGeneration) {
                mPolling = false;
            }
        }
    }

    private void pause(long millis) {
        synchronized (mPollLock) {
            try {
                // wait releases mPollLock, so stopPoller, startPoller and reconnectIfNeeded can
                // notify during the pause.
                mPollLock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void postConnectState(final int generation, final int state) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (pollCurrent(generation)) {
                    setConnectState(state);
                }
            }
        });
    }

    private void dispatch(JSONArray events) {
        for (int i = 0; i < events.size(); i++) {
            JSONObject e = events.getJSONObject(i);
            String type = e.getString("type");
            if (type == null) {
                continue;
            }
            // Each event is handled on its own: a failing one is logged and the rest of the batch
            // still runs.
            try {
                switch (type) {
                    case "msg":
                        mCallback.OnNewMessage(new PushMsgInfo(e.getString("sessionId"), e.getLongValue("msgId"),
                                e.getLongValue("sessionVer")));
                        break;
                    case "session":
                        mCallback.OnSessionChanged(new PushSessionInfo(e.getString("sessionId"), e.getLongValue("sessionVer")));
                        break;
                    case "read":
                        mCallback.OnMsgRead(new MsgReadInfo(e.getString("sessionId"), e.getLongValue("msgId")));
                        break;
                    case "notice":
                        mCallback.OnNotice(new NoticeInfo(e.getIntValue("dataType"), contentBytes(e.get("content"))));
                        break;
                    case "transmit":
                        mCallback.OnTransmit(new TransmitInfo(e.getIntValue("dataType"), contentBytes(e.get("content"))));
                        break;
                    case "state":
                        if (e.getBooleanValue("rca")) {
                            mCallback.OnRcaUserState(userStates(e.getJSONArray("users")));
                        } else {
                            mCallback.OnUserState(userStates(e.getJSONArray("users")));
                        }
                        break;
                    case "msgRemind":
                        mCallback.OnMobileMsgRemindSwitchChanged(e.getIntValue("on"));
                        break;
                    case "statis":
                        mCallback.OnStatisDataReceived(e.getString("data"));
                        break;
                    case "kickout":
                        kickOut(e.getLongValue("operator"), e.getIntValue("reason"), e.getString("desc"));
                        // A kick-out ends the session and skips the remaining events of this
                        // batch.
                        return;
                    default:
                        log(LogQueue.LEVEL_DEBUG, "unknown push event " + type);
                        break;
                }
            } catch (RuntimeException ex) {
                log(LogQueue.LEVEL_ERROR, "push event " + type + " failed: " + ex);
            }
        }
    }

    private static byte[] contentBytes(Object content) {
        if (content == null) {
            return new byte[0];
        }
        // String content is sent as its UTF-8 bytes; any other JSON value is serialized first, so
        // {"a":1} becomes the bytes of {"a":1}. Missing content gives an empty array.
        String text = content instanceof String ? (String) content : JSON.toJSONString(content);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /* ---- requests ---- */

    private static final class CoreResult {
        final int code;
        final String desc;
        final JSONObject body;
        /**
         * The HTTP status, or 0 when no response was read; code 0 means success.
         */
        final int http;

        CoreResult(int code, String desc, JSONObject body, int http) {
            this.code = code;
            this.desc = desc == null ? "" : desc;
            this.body = body;
            this.http = http;
        }
    }

    /** POSTs a core call; code 0 with the answer, else the server's status code or ERR_CONNECT */
    private CoreResult call(String path, JSONObject request, int readTimeout) {
        String url = CoreHttp.fullUrl(path);
        // Without a configured server, no request is made.
        if (url.length() == 0) {
            return new CoreResult(ERR_CONNECT, "no server configured", null, 0);
        }
        CoreHttp http = new CoreHttp(null);
        HttpResp resp = readTimeout > 0
                ? http.postBody(url, request.toJSONString(), JSON_TYPE, readTimeout)
                : http.postBody(url, request.toJSONString(), JSON_TYPE);
        // Every transport error maps to ERR_CONNECT with the transport's message.
        if (resp.CUrlCode() != HttpResp.CURLE_OK || resp.ErrorCode() != HttpResp.ERR_NONE) {
            return new CoreResult(ERR_CONNECT, resp.ErrorMessage(), null, 0);
        }
        JSONObject body = null;
        if (resp.IsJsonResponse()) {
            try {
                body = JSON.parseObject(resp.Body());
            } catch (RuntimeException ignored) {
                body = null;
            }
        }
        if (body == null) {
            int status = resp.StatusCode();
            // For a non-JSON answer, 401 and 403 keep their status as the code, so a relogin ends
            // the session. Other statuses become ERR_CONNECT and are retried.
            boolean refused = status == 401 || status == 403;
            return new CoreResult(refused ? status : ERR_CONNECT, "HTTP " + status, null, status);
        }
        int code = resp.JsonStatusCode();
        // A JSON status of 0 on an HTTP status that IsHttpOk rejects takes that HTTP status as the
        // code, so 500 with {"status":{"code":0}} gives code 500.
        if (code == 0 && !resp.IsHttpOk()) {
            code = resp.StatusCode();
        }
        return new CoreResult(code, describe(body), body, resp.StatusCode());
    }

    private static String describe(JSONObject body) {
        // The message comes from status.msg, then status.message, then a top-level prompt, and is
        // otherwise "".
        JSONObject status = body.getJSONObject("status");
        String desc = status == null ? null : status.getString("msg");
        if (desc == null && status != null) {
            desc = status.getString("message");
        }
        if (desc == null) {
            desc = body.getString("prompt");
        }
        return desc == null ? "" : desc;
    }

    private static String probe(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            return null;
        } catch (IOException | RuntimeException e) {
            return ip + ":" + port + " " + e;
        }
    }

    /* ---- threads ---- */

    private static AsyncTask task(final Runnable runnable) {
        return new AsyncTask() {
            @Override
            public void Execute() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    log(LogQueue.LEVEL_ERROR, "task failed: " + e);
                    // Rethrown after logging, so the failure still reaches the thread running the
                    // task.
                    throw e;
                }
            }
        };
    }

    private void background(Runnable runnable) {
        mPlatform.GetTaskQueue().Post(task(runnable));
    }

    private void onMain(Runnable runnable) {
        mPlatform.GetMainLoop().Post(task(runnable));
    }

    /* ---- persistence ---- */

    private void applyToken() {
        // CoreHttp gets the token only while the account is authed, and "" otherwise.
        CoreHttp.setToken(mAccount.IsAuthed() ? mAccount.httpToken() : "");
    }

    private static File accountFile(PlatformApi platformApi) {
        try {
            String root = platformApi.GetRootPath();
            if (root != null && root.length() > 0) {
                return new File(new File(root, "jgapi"), "account.json");
            }
        } catch (RuntimeException e) {
            log(LogQueue.LEVEL_WARNING, "no root path: " + e);
        }
        // null turns persistence off: loadAccount and saveAccount then do nothing.
        return null;
    }

    private void loadAccount() {
        if (mAccountFile == null || !mAccountFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(mAccountFile)) {
            // The buffer takes the file length, and the loop repeats because read may return fewer
            // bytes. If the file shrinks meanwhile, reading stops at end of file and only what was
            // read is parsed.
            byte[] data = new byte[(int) mAccountFile.length()];
            int total = 0;
            while (total < data.length) {
                int n = in.read(data, total, data.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            JSONObject json = JSON.parseObject(new String(data, 0, total, StandardCharsets.UTF_8));
            if (json != null) {
                mAccount.load(json);
            }
        } catch (IOException | RuntimeException e) {
            log(LogQueue.LEVEL_ERROR, "cannot read " + mAccountFile + ": " + e);
        }
    }

    private void saveAccount() {
        if (mAccountFile == null) {
            return;
        }
        File dir = mAccountFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Written to a .tmp file first and then renamed over account.json, so a failed write
        // leaves the previous file in place.
        File temp = new File(mAccountFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(mAccount.toJson().toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log(LogQueue.LEVEL_ERROR, "cannot write " + temp + ": " + e);
            return;
        }
        // renameTo can fail when the target exists. Deleting the old file and renaming again
        // covers that, with a short gap in which only the .tmp file holds the account.
        if (!temp.renameTo(mAccountFile)) {
            mAccountFile.delete();
            if (!temp.renameTo(mAccountFile)) {
                log(LogQueue.LEVEL_ERROR, "cannot replace " + mAccountFile);
            }
        }
    }
}
