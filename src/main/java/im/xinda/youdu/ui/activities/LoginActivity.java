/*
 * Login screen that supports two ways in: an account and password, or a mobile number with an SMS
 * code. The LoginAdapter holds the inputs and calls back into loginForUser, loginforMobile and
 * requestSMSCode. Those calls ask YDLoginModel to do the work, and the results come back as
 * NotificationCenter events to the @NotificationHandler methods. Each login attempt disables the
 * adapter with banAll and schedules a 30-second timeout. Every result path re-enables input with
 * releaseAll. Static fields carry state between instances: a stored failed account and password
 * trigger an automatic retry, showDisconnect shows a dialog on start, and clearPsw refreshes the
 * list on resume.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.smtt.sdk.QbSdk;

import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.broadcastreceiver.ScreenBroadcastReceiver;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.LoginModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.LoginAdapter;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.fragment.EnterpriseSelectorFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.LoginPresenter;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LoginActivity extends BaseActivity {
    public static final String TAG = "LoginActivity";
    /**
     * When both are non-empty, initSecondaryIfOvermuch clears them and retries the account login
     * once after 500 ms. initLoginInfo falls back to loginFailAccount for the user name, and
     * onLoginCallback clears both.
     */
    public static String loginFailAccount, loginFailPassword;

    /**
     * Read and reset in onStart, so the re-login dialog appears only once per set.
     */
    public static boolean showDisconnect;
    /**
     * When true, onResume redraws the adapter; nothing here resets it.
     */
    public static boolean clearPsw = false;

    /**
     * Request code passed along every time the flow is forwarded to the share screen.
     */
    public static final int LOGIN_SETTING_AT = 1;
    /**
     * doLoginForUser compares the typed password against this, e.g. a 16-character password sets
     * passwordLengthExceed to true.
     */
    public static final int PASSWORD_MAX_LENGTH = 15;
    /**
     * Delay in milliseconds before connectTimeOutRunnable treats a login attempt as timed out.
     */
    public static final int MAX_CONNECT_TIME = 30 * 1000;
    public static final int MAX_RECEIVER_CODE_TIME = 10 * 1000;

    private RecyclerView recyclerView;
    private LoginAdapter adapter;
    private ServerInfo serverInfo;
    private ScreenBroadcastReceiver screenBroadcastReceiver;
    /**
     * Chosen by the enterprise-list result and stored per mobile number in requestMobile once a
     * code is sent. It decides which mobile login call doLoginForMobile makes.
     */
    private boolean isMultiEnterprise;
    private EnterpriseSelectorFragment enterpriseFragment;
    private EntAccount entAccount;
    private FrameLayout enterpriseFragmentFl;
    private String mobile, user;
    /**
     * Set to false when an attempt starts and to true once any result arrives; the timeout acts
     * only while it is still false.
     */
    private boolean loginCallback;
    /**
     * Mirrors the adapter's disabled state: set by banAll, cleared by releaseAll.
     */
    private boolean isBanAll;
    /**
     * Taken from the launching intent; when true, initSecondaryIfOvermuch runs the wipe-list
     * check.
     */
    boolean checkWipeList;

    /**
     * Recomputed on every account login attempt from the typed password's length.
     */
    public static boolean passwordLengthExceed;

    /**
     * Request code 1 is the storage check made in onResume, and only that grant starts X5
     * initialization; a code 2 phone grant gets just the default handling.
     */
    public PermissionPresenter.PermissionListener permissionListener = new PermissionPresenter.PermissionListener() {
        @Override
        public BaseActivity getActivity() {
            return LoginActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode, boolean showPermissionDialog) {
            super.onPermissionsGranted(requestCode, showPermissionDialog);
            if (requestCode == 1) {
                initX5Core();
            }
        }
    };
    /**
     * Set for ACTION_SEND and ACTION_SEND_MULTIPLE launches. It makes Back finish the screen
     * instead of going home, and sends a successful login to the share screen.
     */
    boolean isShare = false;

    @Override
    public boolean handleIntent(Intent intent) {
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SEND.equals(action)) {
                isShare = true;
                if (LoginModel.isAuthed()) {
                    ActivityDispatcher.gotoShare(this, intent, LOGIN_SETTING_AT);
                    return true;
                }
            }
        }
        checkWipeList = intent.getBooleanExtra("checkWipeList", false);
        TaskManager.getGlobalExecutor().stop();
        return false;
    }


    @Override
    public int getContentViewId() {
        return R.layout.layout_app_login_new;
    }

    @Override
    public void initSetting(BaseActivity.Setting setting) {
        setting.title = getString(R.string.login);
        setting.navigationIcon = NavigationIcon.NONE;
        StatusBarUtil.setStatusBarColor(this, R.color.white);
    }

    @Override
    public void findViewsId() {
        findViewIdForLogin();
        // The soft keyboard overlays the screen without resizing or panning the window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Clears any notifications still showing when the login screen opens.
        NotificationService.getInstance().cancelAll();
    }

    private void findViewIdForLogin() {
        recyclerView = (RecyclerView) findViewById(R.id.login_recyclerview);
        enterpriseFragmentFl = (FrameLayout) findViewById(R.id.fragment_enterprise_fl);
    }

    @Override
    public void loadDataAndBindListeners() {
        // FLAG_SECURE keeps the screen out of screenshots and shows it blank in the recent-apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Fills mobile and user before the adapter, which receives this activity, is created.
        initLoginInfo();
        adapter = new LoginAdapter(this, YDLoginModel.getInstance().getLoginType());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // getBuin, getCompanyName and isEnterprise all read serverInfo, so it must be assigned
        // before they are called.
        serverInfo = YDLoginModel.getInstance().getServerSetting();
    }

    /**
     * Runs on the global executor and starts both the X5 environment and its pre-init; the
     * callbacks only log progress.
     */
    private void initX5Core() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                Logger.info("start init X5 core");
                QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        Logger.info("X5 core init complete");
                    }

                    @Override
                    public void onViewInitFinished(boolean arg0) {
                        Logger.info("X5 webView init:" + arg0);
                    }
                });
                QbSdk.preInit(LoginActivity.this, new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                        Logger.info("X5 core init complete");
                    }

                    @Override
                    public void onViewInitFinished(boolean arg0) {
                        Logger.info("X5 webView init:" + arg0);
                    }
                });
            }
        });
    }

    private final Context context = this;
    /**
     * Created while the activity is constructed, so posted runnables such as the connect timeout
     * run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private boolean isFirst = true;
    /**
     * Maps a mobile number to the multi-enterprise flag in force when its SMS code was sent; a
     * key's presence means a code was requested.
     */
    private final HashMap<String, Boolean> requestMobile = new HashMap<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so the two calls stay paired.
        screenBroadcastReceiver = ScreenBroadcastReceiver.Companion.register(this);
        NotificationCenter.post("FINISH_COMMAND");
        // Storage uses request code 1, which the shared listener turns into X5 initialization;
        // phone uses code 2.
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionStorage, 1);
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionPhone, 2);

        if (isFirst) {
            isFirst = false;
        }

        if (clearPsw) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.hideKeyboard(context, recyclerView);
        // Pairs with the registration in onResume; the field is nulled until the next resume
        // registers again.
        unregisterReceiver(screenBroadcastReceiver);
        screenBroadcastReceiver = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back, and a repeat count of 0 ignores auto-repeats from a held key. An
        // open enterprise selector is closed first, then a share launch finishes. Otherwise
        // startHome may consume the key, and if it does not, the default handling runs.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            if (enterpriseFragment != null && enterpriseFragment.isShow()) {
                enterpriseFragment.close();
            }
            if (isShare) {
                overridePendingTransition(R.anim.out_from_right, R.anim.in_from_left);
                finish();
                return true;
            }
            if (ActivityDispatcher.startHome(this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void initSecondaryIfOvermuch() {
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionPhone, 2);
        YDLoginModel.getInstance().setServerSettingIfExists();

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                Utils.synCookies(context);
            }
        });
        if (checkWipeList) {
            doCheckWipeList();
        }

        if (!StringUtils.isEmptyOrNull(loginFailAccount) && !StringUtils.isEmptyOrNull(loginFailPassword)) {

            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    // Clearing the stored credentials before calling loginForUser keeps a later
                    // visit from retrying the same login again.
                    loginFailAccount = null;
                    loginFailPassword = null;
                    adapter.updateLoginButton();
                    loginForUser();
                }
            }, 500);
        }

        if (isShare) {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }

        // Resets the shared watermark held by ImagePresenter.
        ImagePresenter.WaterMarker = null;
    }

    private void doCheckWipeList() {
        YDApiClient.INSTANCE.checkWipeList();
    }

    @NotificationHandler(name = "kNewLoginQuestion")
    private void setLoginQuestionUnread(boolean unread) {
        adapter.setUnread(unread);
    }

    /**
     * Retries the account login only when the adapter reports that it replaced the too-long
     * password.
     */
    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong() {
        if (adapter.setPasswordForTooLong()) {
            loginForUser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows a one-time dialog asking the user to log in again after a server setting change.
        if (showDisconnect) {
            showDisconnect = false;
            TextDialog dialog = new TextDialog(context);
            dialog.setContent(getString(R.string.please_login_again)).setTitle(getString(R.string.done_server_setting))
                    .setFirstButton(getString(R.string.determine)).show();
        }
    }

    @NotificationHandler(name = "RECEIVER_NEW_SMS")
    private void handleNewSMS(String sender, long serverID, String content) {

        // Drops messages whose serverID is not above the last one accepted. For example, with
        // requestTime 100, id 100 is ignored and id 101 is passed on and becomes the new
        // requestTime. Since requestTime starts at 0, the first positive id passes.
        if (serverID <= requestTime) {
            return;
        }

        // A null sender or an 11-character sender is ignored; only other senders reach the
        // adapter.
        if (sender == null || sender.length() == 11) {
            return;
        }
        adapter.onSMSBack(content);
        requestTime = serverID;
    }

    /**
     * Shared by every login result: drops the stored retry credentials, cancels the pending
     * timeout, marks the attempt answered and re-enables input.
     */
    private void onLoginCallback() {
        loginFailAccount = null;
        loginFailPassword = null;

        handler.removeCallbacks(connectTimeOutRunnable);
        loginCallback = true;
        releaseAll();
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long service) {
        onLoginCallback();
        // Detaches every handler of this activity, so later login events no longer reach it.
        NotificationCenter.clearHandlers(this);
        Intent intent = getIntent();
        if (!isShare) {
            intent.putExtra("isLogin", true);
            ActivityDispatcher.gotoMain(context, intent);
        } else {
            ActivityDispatcher.gotoShare(context, intent, LOGIN_SETTING_AT);
            finish();
        }

    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errCode, String reason) {
        Logger.info("login failed ");
        onLoginCallback();
        // Code 311 opens the code-receiver screen with the buin, user, password, stored mobile and
        // adapter mode. Codes 315 and 316 open a mobile-binding page only when the reason is an
        // http or https URL. Any other code just leaves input released.
        if (errCode == 311) {
            ActivityDispatcher.gotoCodeReceiver(context, getBuin(), adapter.getUser(), adapter.getPassword(), YDLoginModel.getInstance().getMoible(), adapter.getMode());
        } else if (errCode == 315 || errCode == 316) {
            Logger.info("mobile bind is starting");
            if (reason.startsWith("http://") ||
                    reason.startsWith("https://")) {
                String url = ApiWrapper.getInstance().getServerAddr("jgapp");
                // With no jgapp server address there is nowhere to open the page, so nothing more
                // happens.
                if ("".equals(url)) {
                    return;
                }
                // A trailing slash is trimmed so that the joined path has a single slash between
                // the address and "/v3".
                if (url.lastIndexOf("/") == url.length() - 1 && url.length() != 0) {
                    url = url.substring(0, url.length() - 1);
                }
                // The reason URL is URL-encoded and passed as the redirect parameter of the
                // server's openurl endpoint.
                String Url = url + "/v3/api/jgapp/openurl?redirect=" + Utils.toURLEncoded(reason) + "&devtype=mobile&appver=$appVer$";

                ActivityDispatcher.gotoWebWithStyle(context, Url, 0, null, false, true);
            } else {
                Logger.error("mobile bind url is invalid");
            }
        }
    }

    /**
     * If no result arrived within MAX_CONNECT_TIME, it disconnects and stops re-login. It then
     * runs the normal failure path with code 0, which matches none of the special branches, and
     * shows a timeout message through the current activity's presenter.
     */
    private final Runnable connectTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!loginCallback) {
                YDLoginModel.getInstance().disconnectAndStopRelogin();
                int errCode = 0;
                String reason = "";
                onLoginFail(errCode, reason);
                LoginPresenter.getInstance(YouduSDK.currentActivity()).setResult(errCode, getString(R.string.connect_to_server_time_out));
            }
        }
    };

    /**
     * Parses the server's buin and treats null or empty as 0. On a non-enterprise server a 0 is
     * replaced by the stored account's buin. For example, buin "" with a stored buin of 5 returns
     * 5.
     */
    public int getBuin() {
        String buin = serverInfo.buin;
        int buinNum = 0;
        if (buin != null && buin.length() > 0)
            buinNum = Integer.parseInt(buin);
        if (buinNum == 0 && !serverInfo.isEnterprise() && YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getBuin() != 0)
            buinNum = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getBuin();
        return buinNum;
    }

    @NotificationHandler(name = "kFetchEnterpriseList")
    public void onEnterpriseList(ArrayList<EntAccount> list) {
        // More than one enterprise is sorted by name and offered in the selector. Exactly one gets
        // a code requested straight away with its buin. An empty list re-enables input and reports
        // a failed fetch.
        if (list.size() > 1) {
            Collections.sort(list, (p1, p2) -> p1.getEntName().compareTo(p2.getEntName()));
            showEnterpriseFragment(list);
            isMultiEnterprise = true;
        } else if (list.size() == 1) {
            YDLoginModel.getInstance().requestLoginSmsCode(adapter.getMobile(), list.get(0).getBuin());
            isMultiEnterprise = false;
        } else {
            isMultiEnterprise = false;
            releaseAll();
            adapter.onFecthEnterprise(false, 0);
        }
    }

    /**
     * Returns "name(account)", or just the account when the name is null or empty, e.g. name "A"
     * and account "b" give "A(b)".
     */
    public static String getEntName(EntAccount account) {
        if (account.getName() == null || account.getName().length() == 0) {
            return account.getAccount();
        }
        return account.getName() + "(" + account.getAccount() + ")";
    }

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int errCode, String reason) {
        // Re-enables input, reports the failed fetch to the adapter and shows the error with the
        // server's code and reason.
        releaseAll();
        adapter.onFecthEnterprise(false, 0);
        LoginPresenter.getInstance(context).setResult(getString(R.string.failed_to_get_verfication_code), errCode, reason);
    }

    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int buin, int time) {
        releaseAll();
        // Hands the adapter the time value from the event, then records the number with the
        // current multi-enterprise flag for doLoginForMobile.
        adapter.onFecthEnterprise(true, time);
        requestMobile.put(adapter.getMobile(), isMultiEnterprise);
    }

    @NotificationHandler(name = "kVerifySmsCodeSuccess")
    private void onVerifySmsCodeSuccess() {
        // Uses the account picked through setEnterprise to open the password verification screen.
        ActivityDispatcher.gotoVerifyPassword(this, entAccount.getEntName(), getEntName(entAccount), entAccount.getAccount());
        releaseAll();
        adapter.onVerifyPassword();
    }

    @NotificationHandler(name = "kVerifySmsCodeFailed")
    private void onVerifySmsCodeFailed(int errCode, String reason) {
        releaseAll();
        LoginPresenter.getInstance(context).setResult(errCode, reason);
    }

    public String getCompanyName() {
        return serverInfo.name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUser_2() {
        return user;
    }

    /**
     * Returns the stored failed-login password, not what is typed in the adapter.
     */
    public String getPassword() {
        return loginFailPassword;
    }

    public boolean isEnterprise() {
        return serverInfo.isEnterprise();
    }

    /**
     * Stores the picked enterprise for use after the code is verified and requests the SMS code
     * for its buin.
     */
    public void setEnterprise(EntAccount account) {
        entAccount = account;
        YDLoginModel.getInstance().requestLoginSmsCode(adapter.getMobile(), account.getBuin());
    }

    public boolean isRequestSMSCode(String mobile) {
        return requestMobile.containsKey(mobile);
    }

    /**
     * Server id of the last SMS passed to the adapter; later messages must exceed it.
     */
    private long requestTime;

    private void banAll() {
        banAll(true);
    }

    /**
     * requestSMSCode passes false to disable input without a loading indicator; login attempts
     * show one.
     */
    private void banAll(boolean showLoading) {
        adapter.banAll(showLoading);
        isBanAll = true;
    }

    private void releaseAll() {
        adapter.releaseAll();
        isBanAll = false;
    }

    public void loginforMobile() {
        // With a locally stored device id the login goes ahead at once. Otherwise phone permission
        // is requested with code 2 and the login runs only once it is granted.
        String deviceId = DeviceUtils.getDeviceIdFromLocal(this);
        if (!StringUtils.isEmptyOrNull(deviceId)) {
            doLoginForMobile();
        } else {
            PermissionPresenter.checkPermission(new PermissionPresenter.PermissionListener() {
                @Override
                public BaseActivity getActivity() {
                    return (BaseActivity) YouduSDK.currentActivity();
                }

                @Override
                public void onPermissionsGranted(int requestCode, boolean showPermissionDialog) {
                    doLoginForMobile();
                }
            }, PermissionPresenter.permissionPhone, 2, true);
        }
    }

    private void doLoginForMobile() {
        String mobile = adapter.getMobile();
        String code = adapter.getSMSCode();
        // A mobile whose code was sent with the multi-enterprise flag true uses the
        // multi-enterprise login. A flag of false or a number never seen uses the plain mobile
        // login and records analytics type 4.
        if (requestMobile.containsKey(mobile)) {
            if (requestMobile.get(mobile)) {
                YDLoginModel.getInstance().loginForMobileWithMultiEnterprise(code);
            } else {
                YDAnalytics.getInstance().loginStart(4);
                YDLoginModel.getInstance().loginForMobile(code);
            }
        } else {
            YDAnalytics.getInstance().loginStart(4);
            YDLoginModel.getInstance().loginForMobile(code);
        }
        banAll();
        loginCallback = false;
        // Every attempt disables input, marks itself unanswered and schedules the 30-second
        // timeout, which onLoginCallback cancels.
        handler.postDelayed(connectTimeOutRunnable, MAX_CONNECT_TIME);
    }

    public void loginForUser() {
        String deviceId = DeviceUtils.getDeviceIdFromLocal(this);

        if (!StringUtils.isEmptyOrNull(deviceId)) {
            doLoginForUser();
        } else {
            PermissionPresenter.checkPermission(new PermissionPresenter.PermissionListener() {
                @Override
                public BaseActivity getActivity() {
                    return (BaseActivity) YouduSDK.currentActivity();
                }

                @Override
                public void onPermissionsGranted(int requestCode, boolean showPermissionDialog) {
                    doLoginForUser();
                }
            }, PermissionPresenter.permissionPhone, 2, true);
        }
    }

    public void doLoginForUser() {
        // Returns early when called before loadDataAndBindListeners has built the adapter.
        if (adapter == null) {
            return;
        }
        YDAnalytics.getInstance().loginStart(1);
        String user1 = adapter.getUser();
        String password = adapter.getPassword();
        passwordLengthExceed = password.length() > PASSWORD_MAX_LENGTH;
        // The buin comes from getBuin, so on a non-enterprise server it may be the stored
        // account's buin.
        YDLoginModel.getInstance().loginForUser(user1, getBuin(), password);
        banAll();
        loginCallback = false;
        handler.postDelayed(connectTimeOutRunnable, MAX_CONNECT_TIME);
    }

    public void initLoginInfo() {
        // Both start empty. The user name prefers the stored account's name and falls back to the
        // failed-login account; the mobile comes only from the stored account.
        mobile = "";
        user = "";
        YDAccountInfo ydAccountInfo = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo();
        if (ydAccountInfo != null) {
            if (!StringUtils.isEmptyOrNull(ydAccountInfo.getUserName()))
                user = ydAccountInfo.getUserName();
            else if (!StringUtils.isEmptyOrNull(loginFailAccount))
                user = loginFailAccount;
            if (!StringUtils.isEmptyOrNull(ydAccountInfo.getMobile()))
                mobile = ydAccountInfo.getMobile();
        }
    }

    public void requestSMSCode() {
        banAll(false);
        // The result arrives as kFetchEnterpriseList, which either shows the selector or requests
        // the code directly.
        YDLoginModel.getInstance().fetchEnterpriseInfo(adapter.getMobile());
    }

    public void showEnterpriseFragment(ArrayList<EntAccount> data) {
        // The fragment is created and added once, then reused with new data on later calls;
        // commitAllowingStateLoss lets the add go through even after state has been saved.
        if (enterpriseFragment == null) {
            enterpriseFragment = new EnterpriseSelectorFragment();
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.fragment_enterprise_fl, enterpriseFragment).commitAllowingStateLoss();
        }
        enterpriseFragment.setList(data);
        enterpriseFragment.show(enterpriseFragmentFl);
    }

    public void closeEnterpriseFragment(boolean flag) {
        // A false flag means the selection was abandoned, so input is re-enabled and the adapter
        // is told the fetch failed.
        if (!flag) {
            releaseAll();
            adapter.onFecthEnterprise(false, 0);
        }
        isMultiEnterprise = flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NotificationHandler(name = "kWebImpNotification")
    private void onWebImplNotification(int result) {
        Logger.info("mobile binding success");
        // A result of 0 after the binding page retries the account login; any other value only
        // logs.
        if (result == 0) {
            loginForUser();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down outside the focused text field the keyboard is hidden; the event is
        // always passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                Utils.hideKeyboard(v.getContext(), v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // true when the touch lies outside the focused EditText
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // The comparisons are strict, so a touch exactly on the field's border counts as outside.
        // A null or non-EditText focus returns false and keeps the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
