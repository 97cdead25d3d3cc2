/*
 * React Native native module that exposes login, messaging, meeting, permission and screen
 * navigation operations to JavaScript under the module name returned by getName. Each @ReactMethod
 * runs on the bridge thread and usually hands work to the global executor for lookups and to the
 * main executor for UI, returning results through one-shot Callback arguments or through
 * "FeloEvent" device events built by sendTransMisson. Token login decodes and checks the token
 * and, when a session already exists, chains a logout OperationTask in front of the login task;
 * the outcome arrives later through the notification handlers that the constructor registers. A
 * single callback field and a content field are shared by login and by the user chooser, so a
 * newer call replaces a pending callback.
 */
package im.xinda.youdu.ui.react;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.item.MeetingJoiner;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.lib.digest.Hex;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.LoginModel;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.widget.LoadingIndicator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kept as one instance by getInstance; the activity result listener and the notification handlers
 * are bound to this object, so a second instance would also receive login and logout
 * notifications.
 */
public class FeloSDK extends ReactContextBaseJavaModule {
    public static final String TAG = "FeloSDK";

    public static final String kNOTIFICATION_LOGIN_WITH_TOKEN_SUCCESS = "kNotificationLoginWithTokenSuccess";
    public static final String kNOTIFICATION_HIDE_TABBAR = "kNOTIFICATION_HIDE_TABBAR";
    public static final String kNOTIFICATION_MEET_FLOAT_INFO = "kNOTIFICATION_HIDE_TABBAR";
    /**
     * Created by the first getInstance call; each later call returns it and rebinds it to the
     * caller's context.
     */
    private static FeloSDK instance = null;
    /**
     * Passed to the openEmail callback when a chooser was started.
     */
    public static final int OPEN_MAIL_APP_SUCCESS = 0;
    /**
     * Passed to the openEmail callback when no app handles a mailto: URI.
     */
    public static final int OPEN_MAIL_APP_FAILED = 1;
    /**
     * Passed to the shared callback by onLoginSucc after a token login completes.
     */
    public static final int LOGIN_SUCCESS = 4097;
    /**
     * Request code for the selector that openMemberChooser starts; the activity result listener
     * turns its result into a "DriveCollaborator" event.
     */
    public static final int REQUEST_CODE_OPEN_USER_AND_SESSION = 4132;

    /**
     * Key of the relogin key in the decoded token JSON; isTokenInvalid rejects a token whose value
     * is missing or empty.
     */
    private static final String LOGIN_KEY = "loginkey";
    /**
     * Shared one-shot callback set by loginWithAccount, loginWithToken and openUserChooser. The
     * chooser and login handlers clear it before or after invoking it, because a React Native
     * Callback may be invoked only once.
     */
    private Callback callback;
    /**
     * Message text stored by chooseUserSendMsg; the chooser result handler reads and clears it,
     * then sends it to every selected gid.
     */
    private String content;

    public FeloSDK(ReactApplicationContext context) {
        super(context);
        mContext = context;
        Logger.error("Felosdk");
        mContext.addActivityEventListener(activityEventListener);
        NotificationCenter.scanHandlers(this);
    }
    /**
     * Adds the listener only when the context object changes, so the same context never gets it
     * twice; a replaced context keeps the listener it was given.
     */
    public void setReactApplicationContext(ReactApplicationContext context){
        if (context != mContext) {
            context.addActivityEventListener(activityEventListener);
        }
        this.mContext = context;
    }

    /**
     * Calls setReactApplicationContext on every call, so the module always uses the most recent
     * context, including right after the constructor.
     */
    public static FeloSDK getInstance(ReactApplicationContext context) {
        if (instance == null) {
            instance = new FeloSDK(context);
        }
        instance.setReactApplicationContext(context);
        return instance;
    }

    private ReactApplicationContext mContext;
    private LoadingIndicator loadingIndicator;

    /**
     * Passes the value straight to the SDK with no checks.
     */
    @ReactMethod
    public void setBuin(String buin) {
        YouduSDK.setBuin(buin);
    }

    /**
     * Passes all four strings to the SDK unchanged; port is kept as a string.
     */
    @ReactMethod
    public void setServerSetting(String server, String defaultServer, String buin, String port) {
        YouduSDK.setServerSetting(server, defaultServer, buin, port);
    }

    /**
     * Starts an account login on the main executor and keeps the callback. Because onLoginSucc
     * acts only when isLoginWithToken is set, a failure reaches this callback through onLoginFail,
     * while success of this path is not reported through it.
     */
    @ReactMethod
    public void loginWithAccount(String account, String psw, final Callback callback) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YouduSDK.loginWithAccount(account, psw);
            }
        });
        this.callback = callback;
    }

    /**
     * Set on the main thread just before reverseLogin and cleared by onLoginSucc; other logins
     * leave it false.
     */
    private boolean isLoginWithToken = false;
    /**
     * Logout step that must finish before taskLogin; onLogout queues it when the logout result
     * notification arrives.
     */
    private OperationTask taskLogout;
    /**
     * Pending token login OperationTask; cleared by both the success handler and the failure
     * handler.
     */
    private OperationTask taskLogin;
    /**
     * Values passed in from JavaScript; loginWithToken stores showInviteInfo under "openInvite".
     */
    private final ConcurrentHashMap vars = new ConcurrentHashMap();
    /**
     * Handles the results of the pickers that this module starts, picking the branch by request
     * code.
     */
    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(final Activity activity, int requestCode, int resultCode, final Intent intent) {
            // The pending message is captured and cleared before the result check, so a cancelled
            // chooser or a null intent also drops it.
            if (requestCode == FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER) {
                final String msgContent = content;
                content = null;
                if (resultCode != Activity.RESULT_OK || intent == null) {
                    return;
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        // Posted to the main executor so the callback and the follow-up send run
                        // there. The callback gets the gid list as a JSON array, for example
                        // [1001,1002], and sendMsgByGids parses that same string back into gids.
                        ArrayList<Long> selectList = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_GIDS");
                        Logger.error("onActivityResult: " + JSON.toJSONString(selectList));
                        if (callback != null) {
                            Callback cb = callback;
                            callback = null;
                            cb.invoke(JSON.toJSONString(selectList));
                        }
                        if (!StringUtils.isEmptyOrNull(msgContent)) {
                            sendMsgByGids(JSON.toJSONString(selectList), msgContent);
                        }

                    }
                });
            } else if (requestCode == 1002) {
                BaseActivity.rejoinChannel();
            } else if (requestCode == REQUEST_CODE_OPEN_USER_AND_SESSION) {
                if (intent == null) {
                    return;
                }
                JSONArray outputArray = new JSONArray();
                // Users become entries with type 1, for example
                // {"pid":openId,"type":1,"user_name":"A","org_name":"B"}.
                ArrayList<UISimpleUserInfo> users = (ArrayList<UISimpleUserInfo>) intent.getSerializableExtra("SELECTED_USERS");
                if (users != null && !users.isEmpty()) {
                    // The enterprise name is read once and copied into every user entry.
                    String orgName = YDApiClient.INSTANCE.getModelManager().getOrgModel().getEnterpriseName();
                    for (int i = 0; i < users.size(); i++) {
                        UISimpleUserInfo userInfo = users.get(i);
                        JSONObject userJson = new JSONObject();
                        // The open id is made from the account's buin and the user's gid;
                        // openMemberChooser turns it back into a gid with convertOpenIdToGid.
                        userJson.put("pid", Utils.convertGidToOpenId(YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getBuin(), userInfo.getGid()));
                        userJson.put("type", 1);
                        userJson.put("user_name", userInfo.getName());
                        userJson.put("org_name", orgName);
                        outputArray.add(userJson);
                    }
                }
                // Departments become type 3 entries whose pid is the decimal dept id;
                // openMemberChooser parses it back with Long.parseLong.
                ArrayList<UIDepartmentInfo> depts = (ArrayList<UIDepartmentInfo>) intent.getSerializableExtra("SELECTED_DEPTS");
                if (depts != null && !depts.isEmpty()) {
                    for (int i = 0; i < depts.size(); i++) {
                        UIDepartmentInfo departmentInfo = depts.get(i);
                        JSONObject userJson = new JSONObject();
                        userJson.put("pid", departmentInfo.getDeptId() + "");
                        userJson.put("type", 3);
                        userJson.put("dept_name", departmentInfo.getName());
                        outputArray.add(userJson);
                    }
                }
                // Sessions become type 2 entries whose pid is the session id string.
                ArrayList<UISimpleSessionInfo> sessions = (ArrayList<UISimpleSessionInfo>) intent.getSerializableExtra("SESSION_INFOS");
                if (sessions != null && !sessions.isEmpty()) {
                    for (int i = 0; i < sessions.size(); i++) {
                        UISimpleSessionInfo sessionInfo = sessions.get(i);
                        JSONObject userJson = new JSONObject();
                        userJson.put("pid", sessionInfo.getSessionId());
                        userJson.put("type", 2);
                        userJson.put("session_name", sessionInfo.getTitle());
                        outputArray.add(userJson);
                    }
                }

                // JavaScript receives {"eventName":"DriveCollaborator","data":[...]} as one JSON
                // string; an empty selection still sends an empty data array.
                JSONObject json = new JSONObject();
                json.put("eventName", "DriveCollaborator");
                json.put("data", outputArray);
                sendTransMisson(json.toJSONString());
            }
        }

    };


    /**
     * Token login entry point. The callback and the invite flag are stored at once; decoding,
     * checking and the queuing of the logout and login tasks then run on the main executor.
     */
    @ReactMethod
    public void loginWithToken(final String token, boolean showInviteInfo,final Callback callback) {
        this.callback = callback;
        // Clears the static WaterMarker before the session changes.
        ImagePresenter.WaterMarker = null;
        vars.put("openInvite",showInviteInfo);
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                String decodeTokenInfo = null;
                // The token is hex text of UTF-8 bytes; a decode failure is only logged and
                // decodeTokenInfo stays null.
                try {
                    decodeTokenInfo = new String(Hex.hexStringToBytes(token), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Logger.error(LanguageUtil.getString(R.string.wrong_login_info));
                }

                // Checked before anything is logged out, so a rejected token leaves the current
                // session as it was.
                if (isTokenInvalid(decodeTokenInfo)) {
                    Logger.error("FeloSDK token info is invalid");
                    return;
                }

                final String finalDecodeTokenInfo = decodeTokenInfo;
                // Deferred work run by OperationManager: it parses the token again, builds the
                // ServerInfo and starts the relogin-key login on the global executor.
                taskLogin = new OperationTask(new YDCallable() {
                    @Override
                    public Object call() throws Exception {
                        JSONObject loginInfo = getLoginInfo(finalDecodeTokenInfo);
                        final ServerInfo serverInfo = getServerInfo(loginInfo);

                        Logger.info("serverinfo:" + JSON.toJSONString(serverInfo));
                        final String loginKey = loginInfo.getString(LOGIN_KEY);
                        loginWithReloginKey(loginInfo, serverInfo, loginKey);


                        return null;
                    }
                });

                // With an active session, taskLogin depends on taskLogout. The order is doLogout,
                // then the "onLogoutResult" notification, then onLogout queues taskLogout, which
                // dismisses the loading dialog, after which taskLogin can proceed.
                if (LoginModel.isAuthed()) {
                    taskLogout = new OperationTask(new YDCallable() {
                        @Override
                        public Object call() throws Exception {
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    dismissLoadingDialog();
                                }
                            });

                            return null;
                        }
                    });

                    taskLogin.addDependency(taskLogout);

                    doLogout();
                }

                // Queued in both cases; with no active session it has no dependency.
                doLoginWithToken(taskLogin);
            }
        });
    }

    /**
     * Rejects the token when the ServerInfo built from it is neither cloud nor enterprise, or when
     * its login key is empty. The check parses the token once more; loginWithToken parses it again
     * when the login task runs.
     */
    private boolean isTokenInvalid(String decodeTokenInfo) {

        JSONObject loginInfo = getLoginInfo(decodeTokenInfo);
        ServerInfo serverInfo = getServerInfo(loginInfo);

        if (!serverInfo.isCloud() && !serverInfo.isEnterprise()) {
            Logger.error("FeloSDK invalid server info");
            return true;
        }

        if (StringUtils.isEmptyOrNull(loginInfo.getString(LOGIN_KEY))) {
            Logger.error("FeloSDK invalid login key");
            return true;
        }

        return false;
    }

    private void doLoginWithToken(OperationTask taskLogin) {
        OperationManager.getInstance().addTask(taskLogin);
    }

    /**
     * The server setting is cleared and saved on the global executor; account reset, model
     * clearing and reverseLogin then run on the main executor. isLoginWithToken is set right
     * before reverseLogin so that onLoginSucc accepts the result. The analytics start call runs on
     * the global thread after the main task is posted, so it may run first.
     */
    private void loginWithReloginKey(final JSONObject loginInfo, final ServerInfo serverInfo, final String loginKey) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // 清除之前的服务地址及版本号信息
                LoginModel.getInstance().clearServerSetting();
                YDLoginModel.getInstance().saveServerSetting(serverInfo);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {

                        YDLoginModel.getInstance().resetLastAccount(false);
                        AppModel.clearModelMgrs();
                        isLoginWithToken = true;
                        YDLoginModel.getInstance().reverseLogin(loginKey, loginInfo.getIntValue("buin"));
                    }
                });

                YDAnalytics.getInstance().loginStart(6);
            }
        });
    }

    /**
     * Builds connection settings from the login JSON. For {"buin":123,"dnshost":"h","dnsport":443}
     * this gives buin "123", server "h", port "443" and name "123"; fastjson getIntValue returns 0
     * for a missing key, so a missing buin becomes "0".
     */
    private ServerInfo getServerInfo(JSONObject loginInfo) {

        ServerInfo serverInfo = new ServerInfo();
        serverInfo.buin = loginInfo.getIntValue("buin") + "";
        serverInfo.server = loginInfo.getString("dnshost");
        serverInfo.port = loginInfo.getIntValue("dnsport") + "";

        // name 使用 buin 保存
        serverInfo.name = serverInfo.buin + "";

        serverInfo.intranet = "";
        return serverInfo;
    }

    /**
     * Returns the parsed JSON itself or, when it has a "token" key, the JSON decoded from that
     * key's hex value. If the inner decode or parse throws, the outer object is returned instead.
     */
    private JSONObject getLoginInfo(String decodeTokenInfo) {

        JSONObject token = JSON.parseObject(decodeTokenInfo);

        if (token.containsKey("token")) {

            String tokenInfo = null;
            try {
                tokenInfo = new String(Hex.hexStringToBytes(token.getString("token")), StandardCharsets.UTF_8);
                return JSONObject.parseObject(tokenInfo);
            } catch (Exception e) {
                Logger.error(LanguageUtil.getString(R.string.wrong_login_info));
            }
        }

        return token;
    }

    /**
     * Does nothing without an active session, so no loading dialog appears. Otherwise it shows the
     * dialog, starts the SDK logout, reapplies the current locale and tears down any meeting.
     */
    private void doLogout() {

        if (!YDLoginModel.isAuthed()) {
            return;
        }

        showLoadingDialog(LanguageUtil.getString(R.string.logining_out));

        YDLoginModel.getInstance().logout();
        LanguageUtil.switchLanguageByUser(LanguageUtil.getCurrentLocale(mContext));
        BaseActivity.destroyMeeting();
    }


    /**
     * Queues whatever taskLogout currently holds, for any errCode, once the logout result arrives;
     * this releases a taskLogin that depends on it.
     */
    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int errCode) {

        OperationManager.getInstance().addTask(taskLogout);
    }

    /**
     * Sets the field back to null so the next showLoadingDialog builds a new indicator.
     */
    public void dismissLoadingDialog() {
        if(loadingIndicator != null) {
            loadingIndicator.dismiss();
            loadingIndicator = null;
        }
    }


    /**
     * Waits until the SDK reports a current activity, then reuses one indicator, which the user
     * can't cancel. The callback unregisters itself after running once.
     */
    public void showLoadingDialog(final String text) {
        YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
            @Override
            public void onFinished(Activity activity) {
                if (loadingIndicator == null) {
                    loadingIndicator = new LoadingIndicator(YouduSDK.currentActivity());
                    loadingIndicator.setCancelable(false);
                }
                loadingIndicator.show(text);
                YouduSDK.clearActivityCallBack(this);
            }
        });
    }

    /**
     * The SDK session list is converted by fastjson into a JSON structure before it is passed to
     * JavaScript.
     */
    @ReactMethod
    public void getSessionList(final Callback callback) {
        YouduSDK.getSessionList(new TaskCallback<List<UISessionInfo>>() {
            @Override
            public void onFinished(List<UISessionInfo> uiSessionInfos) {
                callback.invoke(JSON.toJSON(uiSessionInfos));
            }
        });
    }

    /**
     * Supplies the current activity, cast to BaseActivity, for permission requests. The grant hook
     * is empty, so requestMediaPermission reports nothing back.
     */
    private final PermissionPresenter.PermissionListener permissionListener = new PermissionPresenter.PermissionListener() {
        @Override
        public BaseActivity getActivity() {
            return (BaseActivity) YouduSDK.currentActivity();
        }

        @Override
        public void onPermissionsGranted(int requestCode, boolean goNext) {

        }
    };

    /**
     * Acts only for token logins. It clears the pending tasks, reports LOGIN_SUCCESS once, emits a
     * LoginResult event and opens the main screen.
     */
    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long userId) {
        if (!isLoginWithToken) {
            return;
        }
        isLoginWithToken = false;
        taskLogin = null;
        taskLogout = null;
        // The callback may be null or already used; any exception is logged so the event and
        // navigation still happen.
        try {
            callback.invoke(LOGIN_SUCCESS);
        } catch (Exception e) {
            Logger.error(e);
        }
        callback = null;

        Intent intent = new Intent();
        JSONObject loginResult = new JSONObject();
        loginResult.put("eventName", "LoginResult");
        // data is a string, so JavaScript gets it encoded twice:
        // {"eventName":"LoginResult","data":"{\"result\": 0}"}.
        loginResult.put("data", "{\"result\": 0}");
        sendTransMisson(loginResult.toJSONString());
        ActivityDispatcher.gotoMain(YouduSDK.currentActivity(), intent);
    }

    /**
     * Runs for any login failure, token or account, and emits the error as an event. It then
     * passes the same event JSON to the callback once, if one is pending.
     */
    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errCode, String message) {
        taskLogin = null;
        taskLogout = null;
        Logger.info("login failed ");
        JSONObject loginResult = new JSONObject();
        loginResult.put("eventName", "LoginResult");
        // With errCode 5 and message "x", data becomes {"result": 5, "errorMsg": "x"} as a string.
        loginResult.put("data", String.format("{\"result\": %d, \"errorMsg\": \"%s\"}", errCode, message));
        sendTransMisson(loginResult.toJSONString());
        if (callback != null) {
            Callback cb = callback;
            callback = null;
            cb.invoke(loginResult.toJSONString());
        }
    }

    /**
     * Sends the string as a "FeloEvent" device event. Without a context that has an active
     * catalyst instance the event is logged and dropped; null or empty data is sent as "".
     */
    private void sendTransMisson(String data) {
        if (mContext == null || !mContext.hasActiveCatalystInstance()) {
            Logger.error("ReactApplicationContext not ready, event dropped: " + data);
            return;
        }
        Logger.info("send event data "+data);

        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("FeloEvent", StringUtils.isEmptyOrNull(data) ? "" : data);
    }

    /**
     * JavaScript finds this module by the value of TAG.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Finds every activity that handles a mailto: URI, but launches each app's launch intent
     * rather than a compose intent. The first app is the chooser's main target, and the others are
     * extra labelled choices.
     */
    @ReactMethod
    public void openEmail(String title, boolean vFlag, Callback callback) {
        Intent baseIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:"));

        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos;
        // MATCH_ALL exists from API 23; older versions only list default-category matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            infos = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_ALL);
        } else {
            infos = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);

        }
        if (infos.size() > 0) {
            ResolveInfo info = infos.get(0);
            final Intent intent = createLaunchIntent(info, vFlag);
            if (intent != null) {
                Intent pickIntent = Intent.createChooser(intent, title);
                List<LabeledIntent> targetedIntents = new ArrayList<>();
                // The loop starts at index 1 because index 0 is already the chooser's main intent;
                // apps without a launch intent and packages matching either substring are left
                // out.
                for (int i = 1; i < infos.size(); i++) {
                    ResolveInfo ri = infos.get(i);
                    String pkg = ri.activityInfo.packageName;
                    Intent intentTmp = createLaunchIntent(ri, vFlag);

                    if (intentTmp != null && !pkg.contains("com.gworks.oneapp.works") && !pkg.contains("paypal")) {
                        targetedIntents.add(new LabeledIntent(intentTmp, pkg, ri.loadLabel(pm), ri.icon));
                    }
                }
                pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new LabeledIntent[targetedIntents.size()]));
                // vFlag controls FLAG_ACTIVITY_NEW_TASK on the chooser as well as on every target
                // intent.
                setNewTaskFlag(pickIntent, vFlag);
                mContext.startActivity((pickIntent));
                callback.invoke(OPEN_MAIL_APP_SUCCESS);
            }
        } else {
            callback.invoke(OPEN_MAIL_APP_FAILED);
        }


    }

    /**
     * Returns null when the package has no launch activity; callers skip such apps.
     */
    private Intent createLaunchIntent(ResolveInfo info, boolean vFlag) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(info.activityInfo.packageName);
        if (intent != null) {
            setNewTaskFlag(intent, vFlag);
        }
        return intent;
    }

    /**
     * Adds or removes only the new-task bit. For flags 0x10000004 with vFlag false the result is
     * 0x00000004; other bits are kept.
     */
    private void setNewTaskFlag(Intent intent, boolean vFlag) {
        if (vFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Opens the native login screen with the application context.
     */
    @ReactMethod
    public void gotoNativeLogin() {
        ActivityDispatcher.gotoOriginalLogin(mContext);
    }

    /**
     * Always reports false.
     */
    @ReactMethod
    public void isDebug(final Callback callback) {
        callback.invoke(false);
    }

    /**
     * The token is read on the global executor and handed to the callback on the main executor.
     */
    @ReactMethod
    public void getIdentifyToken(final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final String token = YDApiClient.INSTANCE.getModelManager().getOtherModel().getIdentifyToken();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.invoke(token);
                    }
                });
            }
        });

    }

    /**
     * Same thread hop as getIdentifyToken, for the JWT token.
     */
    @ReactMethod
    public void getJWTToken(final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final String token = YDApiClient.INSTANCE.getModelManager().getOtherModel().getJWTToken();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.invoke(token);
                    }
                });
            }
        });

    }

    /**
     * The callback is called only when a current talkie session id is set; otherwise it is never
     * called.
     */
    @ReactMethod
    public void getSessionId(final Callback callback) {
        if (!StringUtils.isEmptyOrNull(YDGroupTalkieModel.currentTalkieSessionId)) {
            callback.invoke(YDGroupTalkieModel.currentTalkieSessionId);
        }
    }

    /**
     * Looks up the session at once for the current talkie session id, then fetches the talkie
     * asynchronously. A found talkie is cached in currentTalkieInfo, and a state change
     * notification is posted with the talkie, or null, before the JSON reaches the callback.
     */
    @ReactMethod
    public void getSessionInfo(final Callback callback) {
        final SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(YDGroupTalkieModel.currentTalkieSessionId);
        YDApiClient.INSTANCE.getModelManager().getGroupTalkieModel().getTalkieBySessionID(YDGroupTalkieModel.currentTalkieSessionId, new TaskCallback<TalkieInfo>() {
            @Override
            public void onFinished(TalkieInfo talkieInfo) {
                JSONObject jsonObject = new JSONObject();
                if (talkieInfo == null) {
                    // With no talkie, talkieId is sent as an empty string rather than left out.
                    jsonObject.put("sessionName", sessionInfo.getTitle());
                    jsonObject.put("talkieId", "");
                } else {
                    jsonObject.put("talkieId", talkieInfo.getTalkieId());
                    jsonObject.put("sessionName", sessionInfo.getTitle());
                    YDGroupTalkieModel.currentTalkieInfo = talkieInfo;
                }
                jsonObject.put("sessionId", sessionInfo.getSessionId());
                NotificationCenter.post("NOTIFICATION_TALKIE_STATE_CHANGE", new Object[]{YDGroupTalkieModel.currentTalkieSessionId, talkieInfo});
                callback.invoke(jsonObject.toJSONString());
            }
        });

    }

    /**
     * The gid comes as a decimal string, and "0" means the logged-in user. The avatar is optional:
     * a decode failure is logged and the key is left out. The result goes back on the main
     * executor.
     */
    @ReactMethod
    public void getUserInfo(final String strGid, final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                long gid = Long.parseLong(strGid);
                if (gid == 0) {
                    gid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
                }
                final UserInfo userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(gid);
                String headPath = YDApiClient.INSTANCE.getModelManager().getAvatarModel().getHeadPath(String.valueOf(gid), false, true);
                Bitmap avatar = null;
                try {
                    avatar = ImagePresenter.getHeadBitmap(headPath, true);
                } catch (Throwable t) {
                    Logger.error(t);
                }
                final JSONObject resultp = new JSONObject();
                resultp.put("gid", gid);
                resultp.put("chsName", userInfo.getChsName());
                resultp.put("userName", userInfo.getAccount());
                if (avatar != null) {
                    // The avatar is sent as a base64 data URL so JavaScript can use it directly as
                    // an image source.
                    resultp.put("avatar", String.format("data:image/jpg;base64,%s", ImagePresenter.bitmap2StrInBase64(avatar)));
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.invoke(resultp.toJSONString());
                    }
                });


            }
        });
    }

    /**
     * Looks up the user by account name on the global executor. The callback gets false for an
     * unknown account and true once the text is handed to the message model; if no session can be
     * made, it is not called.
     */
    @ReactMethod
    public void sendMsg(final String userName, final String content, final Callback callback) {
        Logger.error("sendmsg");
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final UserInfo user = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfoByAccount(userName);
                if (user == null) {
                    callback.invoke(false);
                    return;
                }

                // A fresh random UUID is passed with each call to createSingleSessionIfNotExist.
                final SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().createSingleSessionIfNotExist(user.getGid(), UUID.randomUUID().toString());
                if (sessionInfo != null) {
                    YDApiClient.INSTANCE.getModelManager().getMsgModel().sendText(sessionInfo.getSessionId(), content);
                    callback.invoke(true);
                }

            }
        });
    }

    /**
     * strGids is a JSON array such as [1001,1002], parsed on the calling thread. Each gid gets the
     * text in its own loop pass: the user's own gid goes to the recovered file app session, and
     * any other gid to a single-user session.
     */
    @ReactMethod
    public void sendMsgByGids(final String strGids, final String content) {
        final List<Long> gids = JSON.parseArray(strGids, Long.class);
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                for (int i = 0; i < gids.size(); ++i) {
                    long gid = (long) gids.get(i);
                    if (gid == YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid()) {
                        // The file app session arrives through a callback, so this send may finish
                        // after later loop passes.
                        YDApiClient.INSTANCE.getModelManager().getSessionModel().recoverAppSession(SessionInfo.FILE_APP_ID, new TaskCallback<SessionInfo>() {
                            @Override
                            public void onFinished(SessionInfo sessionInfo) {
                                if (sessionInfo != null) {
                                    YDApiClient.INSTANCE.getModelManager().getMsgModel().sendText(sessionInfo.getSessionId(), content);
                                }
                            }
                        });
                    } else {
                        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().createSingleSessionIfNotExist(gid, UUID.randomUUID().toString());
                        if (sessionInfo != null) {
                            YDApiClient.INSTANCE.getModelManager().getMsgModel().sendText(sessionInfo.getSessionId(), content);
                        }
                    }
                }

            }
        });
    }

    /**
     * Asks for camera permission with request code 3 and audio permission with request code 5.
     */
    @ReactMethod
    public void requestMediaPermission() {

        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsCamera, 3, false);
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsAudio, 5, false);
    }

    /**
     * The callback first gets the current overlay permission state. Only when it is missing on API
     * 23 or newer is a dialog shown that can't be cancelled; its settings button is matched by its
     * label text and opens the overlay settings with request code 1003.
     */
    @ReactMethod
    public void requestOverlayPermission(final Callback callback) {
        callback.invoke(PermissionPresenter.checkAlterWindow());
        if (!PermissionPresenter.checkAlterWindow()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TextDialog mMaterialDialog = new TextDialog(YouduSDK.currentActivity());
                mMaterialDialog.setContent(LanguageUtil.getString(R.string.fs_no_authorization_alert_window_permission, LanguageUtil.getAppName()))
                        .setDialogButtonClick(new DialogButtonClick() {
                            @Override
                            public void onClick(String btName) {
                                if (btName.equals(LanguageUtil.getString(R.string.goto_setting))) {
                                    ActivityDispatcher.gotoSystemAlterWindowSetting(YouduSDK.currentActivity(), 1003);
                                }
                            }
                        });
                mMaterialDialog.setFirstButton(LanguageUtil.getString(R.string.goto_setting));
                mMaterialDialog.setSecondButton(LanguageUtil.getString(R.string.i_know));
                mMaterialDialog.setCancelable(false);
                mMaterialDialog.show();
            }
        }
    }

    /**
     * Hands off to BaseActivity to minimize the current screen.
     */
    @ReactMethod
    public void setViewMin() {
        BaseActivity.minimize();
    }

    /**
     * Minimizes the meeting view of the current activity.
     */
    @ReactMethod
    public void setMeetViewMin() {
        BaseActivity.minimizeMeeting(YouduSDK.currentActivity());
    }

    /**
     * Expects JSON such as {"state":1,"volume":40}; missing keys read as 0. The state is stored on
     * the cached talkie if one exists, and both values are posted in a notification either way.
     */
    @ReactMethod
    public void setMicrophoneState(String state) {
        JSONObject jsonObject = JSON.parseObject(state);
        if (jsonObject == null) {
            return;
        }
        int micState = jsonObject.getIntValue("state");
        int volume = jsonObject.getIntValue("volume");
        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            YDGroupTalkieModel.currentTalkieInfo.setMicrophoneState(micState);
        }

        NotificationCenter.post("NOTIFICATION_TALKIE_MICROPHONE_STATE_CHANGE", new Object[]{micState, volume});
    }

    /**
     * Reads mode, avatar, title and description from the JSON and asks the channel model to create
     * the channel; input that parses to null is ignored.
     */
    @ReactMethod
    public void createChannel(String channel){
        JSONObject jsonObject = JSON.parseObject(channel);
        if(jsonObject==null)return;
        int channelMode = jsonObject.getIntValue("mode");
        String channelIcon = jsonObject.getString("avatar");
        String channelName = jsonObject.getString("title");
        String description = jsonObject.getString("description");

        YDApiClient.INSTANCE.getModelManager().getChannelModel().createChannel(channelIcon,channelName,description,channelMode);
    }

    /**
     * Accepted from JavaScript but does nothing.
     */
    @ReactMethod
    public void setGroupTalkieClose(){

    }

    /**
     * Reads the package info on the global executor and replies on the main executor. "build"
     * carries the full package versionName, and "versionName" is a fixed string.
     */
    @ReactMethod
    public void getBuildVersion(final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        JSONObject versionResult = new JSONObject();
                        String versionStr = packageInfo.versionName;
                        versionStr.substring(5, versionStr.lastIndexOf("."));
                        versionResult.put("versionName", "V1.6");
                        versionResult.put("build", versionStr);
                        callback.invoke(versionResult.toJSONString());
                    }
                });
            }
        });

    }

    /**
     * With true, it sets up taskLogout to close the loading dialog and open the React login
     * screen, then logs out on the main executor; onLogout queues that task when the logout result
     * arrives. doLogout does nothing without an active session.
     */
    private void logoutAfterResetServer(boolean hasLoginedVersion) {
        if (hasLoginedVersion) {
            taskLogout = new OperationTask(new YDCallable() {
                @Override
                public Object call() throws Exception {

                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            dismissLoadingDialog();
                            ActivityDispatcher.gotoReactLogin(YouduSDK.currentActivity());
                        }
                    });

                    return null;
                }
            });

            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    doLogout();
                }
            });
        }

    }

    /**
     * Expects a JSON object keyed by the five address names that getFeloServerAddress returns. It
     * stores them, points the server setting at the DNS address on port "80", starts the logout
     * and calls the callback with no arguments on the global thread.
     */
    @ReactMethod
    public void setFeloServerAddress(final String params, final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject serverInfo = JSON.parseObject(params);
                YDLoginModel.getInstance().setServerAddress(serverInfo.getString("api.felo.me"), serverInfo.getString("console.felo.me"), serverInfo.getString("open.felo.me"), serverInfo.getString("dns.felo.me"), serverInfo.getString("felo.me"));
                YouduSDK.setServerSetting(serverInfo.getString("dns.felo.me"), serverInfo.getString("dns.felo.me"), "80");
                logoutAfterResetServer(true);
                callback.invoke();

            }
        });

    }

    /**
     * Collects the five stored addresses on the global executor, keyed like the input to
     * setFeloServerAddress, and replies on the main executor.
     */
    @ReactMethod
    public void getFeloServerAddress(final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final JSONObject address = new JSONObject();
                address.put("felo.me", YDLoginModel.getInstance().getFeloMeAddress());
                address.put("console.felo.me", YDLoginModel.getInstance().getConsoleAddress());
                address.put("dns.felo.me", YDLoginModel.getInstance().getDNSAddress());
                address.put("api.felo.me", YDLoginModel.getInstance().getApiAddress());
                address.put("open.felo.me", YDLoginModel.getInstance().getOpenAddress());

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.invoke(address.toJSONString());
                    }
                });
            }
        });

    }

    /**
     * Replies at once with {"language": key}, where key is the current language key.
     */
    @ReactMethod
    public void getLanguage(final Callback callback) {
        JSONObject result = new JSONObject();
        result.put("language", LanguageUtil.getLanguageKey());
        callback.invoke(result.toJSONString());
    }

    /**
     * Expects {"url":...,"hideNavigator":bool}; a missing hideNavigator reads as false, so the
     * navigation bar is shown.
     */
    @ReactMethod
    public void openBrowser(final String parm) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = JSON.parseObject(parm);
                String url = jsonObject.getString("url");
                boolean needShowNavigationBar = !jsonObject.getBooleanValue("hideNavigator");
                ActivityDispatcher.gotoWebWithStyle(YouduSDK.currentActivity(), url, 1, null, false, needShowNavigationBar);
            }
        });
    }

    /**
     * The loading dialog is shown on the main executor while parsing and the request run on the
     * global executor, so the two may run in either order. result.first is a Boolean success flag
     * and result.second the MeetingInfo; on success the title and the three switches are copied
     * onto it before it is passed to JavaScript and posted.
     */
    @ReactMethod
    public void createMeeting(String parm, final Callback callback) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                ((BaseActivity) YouduSDK.currentActivity()).showLoadingDialog("Loading");
            }
        });
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = JSON.parseObject(parm);
                final String title = jsonObject.getString("title");
                final boolean isMicOn = jsonObject.getBooleanValue("isMicOn");
                final boolean isVideoOn = jsonObject.getBooleanValue("isVideoOn");
                final boolean isSpeakerOn = jsonObject.getBooleanValue("isSpeakerOn");
                YDApiClient.INSTANCE.getModelManager().getMeetingModel().createMeeting(title, result -> {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            ((BaseActivity) YouduSDK.currentActivity()).dismissLoadingDialog();
                        }
                    });

                    if ((Boolean) result.first) {//创建成功
                        MeetingInfo meetingInfo = (MeetingInfo) result.second;
                        meetingInfo.setTitle(title);
                        meetingInfo.setMicOn(isMicOn);
                        meetingInfo.setVideoOn(isVideoOn);
                        meetingInfo.setSpeakerOn(isSpeakerOn);
                        callback.invoke(result.first, JSON.toJSONString(meetingInfo));
                        NotificationCenter.post("kNotificationOnMeetingCreate", new Object[]{meetingInfo});
                    } else {
                        callback.invoke(false, null);
                    }
                });

            }
        });

    }

    /**
     * Same flow as createMeeting, but keyed by meetingId. On success the meeting is passed to
     * JavaScript, and the mic, video and speaker switches are set on it before the creation
     * notification is posted.
     */
    @ReactMethod
    public void joinMeeting(String parm, final Callback callback) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                ((BaseActivity) YouduSDK.currentActivity()).showLoadingDialog("Loading");
            }
        });
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = JSON.parseObject(parm);
                final String meetingId = jsonObject.getString("meetingId");
                final boolean isMicOn = jsonObject.getBooleanValue("isMicOn");
                final boolean isVideoOn = jsonObject.getBooleanValue("isVideoOn");
                final boolean isSpeakerOn = jsonObject.getBooleanValue("isSpeakerOn");
                YDApiClient.INSTANCE.getModelManager().getMeetingModel().joinMeeting(meetingId, result -> {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            ((BaseActivity) YouduSDK.currentActivity()).dismissLoadingDialog();
                        }
                    });

                    if ((Boolean) result.first) {
                        callback.invoke(result.first, JSON.toJSONString(result.second));
                        MeetingInfo meetingInfo = (MeetingInfo) result.second;
                        meetingInfo.setMicOn(isMicOn);
                        meetingInfo.setVideoOn(isVideoOn);
                        meetingInfo.setSpeakerOn(isSpeakerOn);
                        NotificationCenter.post("kNotificationOnMeetingCreate", new Object[]{result.second});
                    } else {
                        callback.invoke(false, null);
                    }
                });
            }
        });

    }

    /**
     * The meeting model's result is serialized as JSON for JavaScript.
     */
    @ReactMethod
    public void getRTCToken(final String meetingId, final Callback callback) {
        YDApiClient.INSTANCE.getModelManager().getMeetingModel().getRTCToken(meetingId, new TaskCallback<MeetingInfo>() {
            @Override
            public void onFinished(MeetingInfo data) {
                callback.invoke(JSON.toJSONString(data));
            }
        });

    }

    /**
     * Replaces the shared callback and opens the organization selector with no preselected or
     * hidden members and a limit of Integer.MAX_VALUE. The result arrives in the activity result
     * listener under REQUEST_CODE_OPEN_USER_CHOOSER.
     */
    @ReactMethod
    public void openUserChooser(Callback callback) {
        this.callback = callback;
        ArrayList<Long> setSelect = new ArrayList<Long>();
        ArrayList<Long> setHidden = new ArrayList<Long>();
        ActivityDispatcher.gotoOrgSelector(mContext.getCurrentActivity(), setSelect, setHidden, "invite members", Integer.MAX_VALUE, FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER);
    }

    /**
     * Reuses whatever callback is already stored, so after selection the previous caller's
     * callback, if still pending, gets the gid list; the text is then sent to every chosen gid.
     */
    @ReactMethod
    public void chooseUserSendMsg(String content) {
        this.content = content;
        openUserChooser(this.callback);
    }

    /**
     * 打开用户选择器后会调用这个方法，获得选择下来用户的ID
     */
    public void onUserChooseResult(ArrayList<Long> userList) {
        // Unlike the activity result path, this invocation leaves the callback field set.
        callback.invoke(JSON.toJSONString(userList));
    }

    /**
     * Passes the room's joiner list to JavaScript as a JSON array.
     */
    @ReactMethod
    public void joinerList(String roomId, final Callback callback) {
        YDApiClient.INSTANCE.getModelManager().getMeetingModel().getJoinerList(roomId, new TaskCallback<List<MeetingJoiner>>() {
            @Override
            public void onFinished(List<MeetingJoiner> data) {
                callback.invoke(JSON.toJSONString(data));
            }
        });

    }

    /**
     * Same thread hop as getIdentifyToken, for the minutes token.
     */
    @ReactMethod
    public void getMinutesToken(final Callback callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final String token = YDApiClient.INSTANCE.getModelManager().getOtherModel().getMinutesToken();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.invoke(token);
                    }
                });
            }
        });

    }

    /**
     * Posts the flag under the tab bar notification name for native listeners.
     */
    @ReactMethod
    public void hiddenTabbar(boolean isHidden) {
        NotificationCenter.post(kNOTIFICATION_HIDE_TABBAR, new Object[]{isHidden});
    }

    /**
     * Always replies 0, on the main executor.
     */
    @ReactMethod
    public void tabbarHeight(final Callback callback) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                callback.invoke(0);
            }
        });
    }

    /**
     * Parses on the calling thread and passes the JSON object to NotificationService on the main
     * executor.
     */
    @ReactMethod
    public void setMeetFloatInfo(String param) {
        final JSONObject data = JSON.parseObject(param);
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                NotificationService.getInstance().setMeetInfo(data);
            }
        });
    }

    /**
     * Replies with {"host": value}, where value is YDURL.MEETING_SERVER.
     */
    @ReactMethod
    public void getMeetingHost(final Callback callback) {
        JSONObject parm = new JSONObject();
        parm.put("host", YDURL.MEETING_SERVER);
        callback.invoke(parm.toJSONString());
    }

    /**
     * On the global executor the recognition SDK token is fetched first and speech recognition for
     * the meeting starts after it; the token's return value is not used here.
     */
    @ReactMethod
    public void startRecognize(final String meetingId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                Logger.error("startRecognize0");
                YDApiClient.INSTANCE.getModelManager().getOtherModel().getRecognitionSDKToken();
                YDApiClient.INSTANCE.getModelManager().getSpeechModel().startRecognize(meetingId);
                Logger.error("startRecognize-1");
            }
        });

    }

    /**
     * Stops recognition for the meeting on the global executor.
     */
    @ReactMethod
    public void stopRecognize(final String meetingId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                YDApiClient.INSTANCE.getModelManager().getSpeechModel().stopRecognize(meetingId);
            }
        });
    }

    /**
     * Reverses the encoding used for the "DriveCollaborator" event: type 1 pids are open ids
     * turned into gids, type 2 pids are session ids and type 3 pids are dept ids. Entries with an
     * empty pid and unknown types are skipped, and the selector starts with these preselected.
     */
    @ReactMethod
    public void openMemberChooser(String param) {
        JSONArray members = JSON.parseArray(param);
        ArrayList<Long> userIds = new ArrayList<>();
        ArrayList<UIDepartmentInfo> dpets = new ArrayList<>();
        ArrayList<UISimpleSessionInfo> sessions = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            JSONObject objTmp = members.getJSONObject(i);
            int type = objTmp.getIntValue("type");
            String pid = objTmp.getString("pid");
            if (StringUtils.isEmptyOrNull(pid)) {
                continue;
            }
            switch (type) {
                case 1:
                    userIds.add(Long.valueOf(Utils.convertOpenIdToGid(pid)));
                    break;
                case 2:
                    UISimpleSessionInfo sessionInfo = new UISimpleSessionInfo();
                    sessionInfo.setSessionId(pid);
                    sessionInfo.setTitle(objTmp.getString("session_name"));
                    sessions.add(sessionInfo);
                    break;
                case 3:
                    UIDepartmentInfo departmentInfo = new UIDepartmentInfo();
                    departmentInfo.setDeptId(Long.parseLong(pid));
                    departmentInfo.setName(objTmp.getString("dept_name"));
                    dpets.add(departmentInfo);
                    break;
            }
        }
        ActivityDispatcher.gotoSelectUserAndSession(mContext.getCurrentActivity(), REQUEST_CODE_OPEN_USER_AND_SESSION, userIds, dpets, sessions, "Invite collaborators");

    }

    /**
     * Opens the feedback screen from the current activity.
     */
    @ReactMethod
    public void sendFeedBack(){
        ActivityDispatcher.gotoFeedBack(mContext.getCurrentActivity());
    }
}
