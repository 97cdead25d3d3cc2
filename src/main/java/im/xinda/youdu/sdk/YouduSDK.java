/*
 * Sets up the SDK inside the host Android app and gives static entry points for server setup,
 * login, session lists and the current Activity. init stores the application context, then
 * continues only in the main process: it hands the app-supplied implementations from IAppClient to
 * YDApiClient, applies the current locale, logs device details, restores saved server settings,
 * registers push, clears temporary account directories and starts the QbSdk web core.
 * setCurrentActivity and currentActivityWithCallback share the activity field and the mCallbacks
 * map, so a callback queued before any usable Activity exists runs once one is set. The server
 * helpers build a ServerInfo and save it through YDLoginModel, which loginWithAccount reads back.
 */
package im.xinda.youdu.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.tencent.smtt.sdk.QbSdk;
import com.wix.reactnativeuilib.keyboardinput.AppContextHolder;

import im.xinda.youdu.sdk.impl.ActionHelper;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.UpgradeImpl;
import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.impl.YouduAppImpl;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.model.PushModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDSessionUIModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.MultiLanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK入口
 */
public class YouduSDK {

    /**
     * App端自定义客户端对象
     * 集成该类，重写各个抽象方法，实现各个接口方法。
     */
    public static abstract class IAppClient {
        /**
         * Kept from the constructor; init uses it both as the context returned by getContext and
         * for the main-process check.
         */
        private final Application application;

        protected IAppClient(Application application) {
            this.application = application;
        }

        protected Application getApplication() {
            return application;
        }

        /**
         * init calls getAppImpl first, for YDApiClient.onCreate, and then the other six getters
         * for setSdkImpl, once per init in the main process.
         */
        protected abstract EventImpl getEventImpl();

        protected abstract VideoConferenceHelper getVideoConferenceHelper();

        protected abstract NotificationImpl getNotificationImpl();

        protected abstract UpgradeImpl getUpgradeImpl();

        protected abstract ActionHelper actionHelper();

        protected abstract ConfigHelper configHelper();

        protected abstract YouduAppImpl getAppImpl();
    }

    /**
     * Set before the main-process check, so getContext returns the application even in processes
     * where init stops early.
     */
    private volatile static android.content.Context m_appContext = null;
    private static Activity activity;
    /**
     * Maps each queued callback to whether it is done: false means still pending, true means
     * already delivered or cleared and due for removal by gcCallback.
     */
    public static Map<TaskCallback<Activity>, Boolean> mCallbacks = new HashMap<>();

    public static Context getContext() {
        return m_appContext;
    }

    public static void init(IAppClient client) {
        m_appContext = client.getApplication();
        Application context = client.getApplication();
        // Only the main process continues; any other process keeps just the stored context.
        if (!shouldInit(context)) {
            return;
        }
        // YDApiClient is created with the app implementation before setSdkImpl attaches the
        // remaining ones below.
        YDApiClient.INSTANCE.onCreate(context, client.getAppImpl());

        LanguageUtil.switchLanguage(LanguageUtil.getCurrentLocale(context));
        // The same current locale is also applied to the app context, with its language and
        // country passed separately.
        MultiLanguageUtil.changeLanguage(m_appContext, LanguageUtil.getCurrentLocale(context).getLanguage(),LanguageUtil.getCurrentLocale(context).getCountry());
        setSdkImpl(client.getEventImpl(), client.getVideoConferenceHelper(), client.getNotificationImpl(), client.getUpgradeImpl(), client.actionHelper(), client.configHelper());

        Logger.info("-----------SDK is initialized-----------");
        Logger.info("app version:" + PackageUtils.getVersionCode(context));
        Logger.info("sdk version:" + Build.VERSION.SDK_INT);
        Logger.info("device:" + Build.MANUFACTURER + " " + Build.FINGERPRINT);
        Logger.info("package name:" + PackageUtils.getPackageName(context));

        YDLoginModel.getInstance().setServerSettingIfExists(true);
        PushModel.INSTANCE.registerIfSupported(context);

        //clear temp directory
        FileUtils.deleteDirectory(new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption)));
        FileUtils.deleteDirectory(new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp)));

        //init X5 core
        Logger.info("start init X5 core");
        QbSdk.setDownloadWithoutWifi(true);
        // Initialization returns without waiting for the web core; both callbacks only log, the
        // second with whether the web view setup succeeded.
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Logger.info("X5 core init complete");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                Logger.info("X5 webView init:" + b);
            }
        });
    }

    /**
     * True only when a running process has this process's pid and a name equal to the package
     * name. A secondary process named as the package plus a ":push" suffix fails the name test. A
     * null ActivityManager or process list also gives false, so init does nothing further there.
     */
    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return false;
        }
        List<android.app.ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private static void setSdkImpl(EventImpl eventImpl, VideoConferenceHelper videoConferenceHelper, NotificationImpl notificationImpl, UpgradeImpl upgradeImpl, ActionHelper actionHelper, ConfigHelper configHelper) {
        YDApiClient.INSTANCE.setEventImpl(eventImpl);
        YDApiClient.INSTANCE.setVideoConferenceHelper(videoConferenceHelper);
        YDApiClient.INSTANCE.setNotificationImpl(notificationImpl);
        YDApiClient.INSTANCE.setUpgradeImpl(upgradeImpl);
        YDApiClient.INSTANCE.setActionHelper(actionHelper);
        YDApiClient.INSTANCE.setConfigHelper(configHelper);
    }

    /**
     * Builds a new map holding only the pending (false) entries and swaps it in, dropping
     * callbacks already delivered or cleared.
     */
    private static void gcCallback() {
        Map<TaskCallback<Activity>, Boolean> temp = new HashMap<>();
        for (Map.Entry<TaskCallback<Activity>, Boolean> entry : mCallbacks.entrySet()) {
            if (entry != null && !entry.getValue())
                temp.put(entry.getKey(), entry.getValue());
        }
        mCallbacks = temp;
    }

    private static void onSetActivityCallback(Activity activity) {
        // A null or finishing Activity delivers nothing; pending callbacks then wait for a later
        // setCurrentActivity.
        if (activity != null && !activity.isFinishing()) {
            // Each pending callback receives the activity and is then marked done.
            // clearActivityCallBack only replaces the value of an existing key, which is not a
            // structural change to the HashMap, so it does not break this loop.
            for (Map.Entry<TaskCallback<Activity>, Boolean> entry : mCallbacks.entrySet()) {
                if (entry != null && !entry.getValue()) {
                    entry.getKey().onFinished(activity);
                    clearActivityCallBack(entry.getKey());
                }
            }
        }
    }

    /**
     * Stores the activity, mirrors it into AppContextHolder, then flushes pending callbacks;
     * passing null clears the field and delivers nothing.
     */
    public static void setCurrentActivity(Activity activity) {
        YouduSDK.activity = activity;
        AppContextHolder.setsCurrentActivity(activity);
        onSetActivityCallback(YouduSDK.activity);
    }

    public static Activity currentActivity() {
        return activity;
    }

    /**
     * Prunes finished entries, queues the callback as pending and tries delivery at once. With a
     * usable current Activity the callback runs before this method returns; otherwise it runs on a
     * later setCurrentActivity. Registering the same callback again resets it to pending, so it
     * can fire again.
     */
    public static void currentActivityWithCallback(TaskCallback<Activity> callback) {
        gcCallback();
        mCallbacks.put(callback, false);
        onSetActivityCallback(activity);
    }

    /**
     * Marks a known callback as done so it is skipped and later pruned; a callback not in the map
     * is ignored.
     */
    public static void clearActivityCallBack(TaskCallback<Activity> callback) {
        if (mCallbacks.containsKey(callback)) {
            mCallbacks.put(callback, true);
        }
    }


    public static void setServerSetting(String intranet, String internet, String port) {
        // buin is fixed to 0 here
        final ServerInfo serverInfo = new ServerInfo();
        if (intranet.startsWith("http://")) {
            intranet = intranet.substring(7);
        }
        if (internet.startsWith("http://")) {
            internet = internet.substring(7);
        }
        if (intranet.startsWith("https://")) {
            intranet = intranet.substring(8);
        }
        if (internet.startsWith("https://")) {
            internet = internet.substring(8);
        }
        serverInfo.buin = "0";
        serverInfo.server = intranet;
        serverInfo.intranet = internet;
        serverInfo.name = "";
        serverInfo.port = port;
        YDLoginModel.getInstance().saveServerSetting(serverInfo);
    }

    /**
     * Unlike the three-argument form, addresses are saved exactly as given and buin comes from the
     * caller.
     */
    public static void setServerSetting(String intranet, String internet, String buin, String port) {
        final ServerInfo serverInfo = new ServerInfo();
        serverInfo.buin = buin;
        serverInfo.server = intranet;
        serverInfo.intranet = internet;
        serverInfo.name = "";
        serverInfo.port = port;
        YDLoginModel.getInstance().saveServerSetting(serverInfo);

    }

    /**
     * Saves a setting carrying only the buin, with empty address fields and port "80".
     */
    public static void setBuin(String buin) {
        final ServerInfo serverInfo = new ServerInfo();
        serverInfo.buin = buin;
        serverInfo.server = "";
        serverInfo.intranet = "";
        serverInfo.name = "";
        serverInfo.port = "80";
        YDLoginModel.getInstance().saveServerSetting(serverInfo);
    }

    public static void loginWithAccount(String username, String password) {
        final ServerInfo mServerInfo = YDLoginModel.getInstance().getServerSetting();
        // The saved buin must be a decimal integer or Integer.parseInt throws
        // NumberFormatException; the three-argument setServerSetting stores "0", which parses to
        // 0.
        YDLoginModel.getInstance().loginForUser(username, Integer.parseInt(mServerInfo.buin), password);
    }


    /**
     * The callback first receives the locally stored sessions and is then passed to
     * fetchNewestSessionInfo, which starts only after that delivery, so the same callback may be
     * invoked again with newer data.
     */
    public static void getSessionList(TaskCallback<List<UISessionInfo>> callback) {
        YDSessionUIModel.getInstance().getLocalSessionInfoList(new TaskCallback<List<UISessionInfo>>() {
            @Override
            public void onFinished(List<UISessionInfo> model) {
                callback.onFinished(model);
                YDSessionUIModel.getInstance().fetchNewestSessionInfo(callback);
            }
        });
    }


}
