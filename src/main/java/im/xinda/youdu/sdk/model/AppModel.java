/*
 * Acts as the process-wide coordinator between the native API layer and the per-account model
 * layer. A single AppModel registers an ApiCallback with ApiWrapper and turns its login, kick-out,
 * push and notice callbacks into model calls and NotificationCenter posts. Account models are
 * reached through the static getModelMgr, which keeps one ModelManager per "buin_gid" key.
 * Kick-out and login-failure events that arrive with no visible activity are saved in ACache, and
 * restore() replays them later. restore() also runs the background-to-foreground work: the upgrade
 * check, the offline-password check and the wipe-list check.
 */
package im.xinda.youdu.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.broadcastreceiver.ConnectivityChangeReceiver;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.task.TaskWrapper;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.presenter.SessionPresenter;
import im.xinda.youdu.sdk.service.KeepAliveService;
import im.xinda.youdu.sdk.service.YouduService;
import im.xinda.youdu.sdk.statistics.ElectricityStatistics;
import im.xinda.youdu.sdk.statistics.NetworkTrafficStatistics;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.ClipBoardMonitor;
import im.xinda.youdu.sdk.utils.CrashHandler;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.NetworkDetector;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public final class AppModel {
    /**
     * Lazily created singleton; see getAppModel.
     */
    private static AppModel appModel;
    /**
     * Account whose buin and gid form the map key; it is only assigned while null, see
     * resetCurrentAccountInfo.
     */
    private static YDAccountInfo currentAccountInfo;
    /**
     * Receives every ApiWrapper callback; restore also calls it directly to replay saved kick-outs
     * and login failures.
     */
    private final ApiCallback m_callback;
    /**
     * One ModelManager per account, keyed by getAccountKey(); concurrent so the unlocked first
     * lookup in getModelMgr can run without holding the lock.
     */
    private static final Map<String, ModelManager> appModelMgrs = new ConcurrentHashMap<>();
    /**
     * Set together with currentAccountInfo as buin + "_" + gid, e.g. buin 100 and gid 5 give
     * "100_5".
     */
    private static String key;
    /**
     * Static, so the first-launch bookkeeping in setIsInBackground runs at most once per process.
     */
    public static boolean launchFlag;
    /**
     * A single reused wrapper so onNetworkChanged can remove a pending delayed network check
     * before posting a new one.
     */
    private final TaskWrapper checkRightNow;
    /**
     * Null means not yet read from SharedPreferences; getIsInBackground loads it lazily.
     */
    private Boolean inBackground;
    /**
     * Makes the upgrade check run once per foreground period; it is reset when the app goes to the
     * background.
     */
    private boolean hasCheckUpgrade;
    private boolean hasCheckOffLinePsw;
    /**
     * True until the first restore() has run its one-time offline-password and wipe-list checks.
     */
    private boolean once;
    /**
     * Zero means no foreground start has been recorded since the app last went to the background.
     */
    private long lastLaunchTime = 0;
    /**
     * Zero means the value has not yet been loaded from the collection data manager.
     */
    private long lastShowPswTime;

    /**
     * Last reachability seen by onNetworkChanged; lets repeated "reachable" notifications be
     * ignored.
     */
    private boolean reachable = false;
    /**
     * Delay in milliseconds before the next network re-check while the network is unreachable; it
     * grows in onNetworkChanged.
     */
    private volatile static int gCheckReachableInterval = 0;

    /**
     * Makes sure an account is set first, then returns the account's ModelManager, creating it
     * under a lock with a second lookup so two racing threads end up with the same instance.
     */
    public static ModelManager getModelMgr() {
        if (currentAccountInfo == null) {
            resetCurrentAccountInfo(LoginModel.getInstance().getAccountInfo());
        }
        ModelManager modelManager = null;
        modelManager = appModelMgrs.get(getAccountKey());
        if (modelManager == null) {
            synchronized (ModelManager.class) {
                modelManager = appModelMgrs.get(getAccountKey());
                if (modelManager == null) {
                    modelManager = new ModelManager(currentAccountInfo);
                    appModelMgrs.put(getAccountKey(), modelManager);
                }
            }
        }
        return modelManager;
    }

    /**
     * 清除缓存的使用modelManager
     */
    public static void clearModelMgrs() {
        if (appModelMgrs != null) {
            appModelMgrs.clear();
        }
    }

    private static String getAccountKey() {
        return key;
    }

    /**
     * Double-checked lazy creation; the constructor has side effects (callback registration,
     * handler scan, a network check), so it must run only once.
     */
    public static AppModel getAppModel() {
        if (appModel == null) {
            synchronized (AppModel.class) {
                if (appModel == null) {
                    appModel = new AppModel();
                }
            }
        }
        return appModel;
    }

    private AppModel() {
        this.m_callback = new ApiCallback();
        this.hasCheckUpgrade = false;
        this.hasCheckOffLinePsw = false;
        this.once = true;
        this.lastLaunchTime = 0L;

        ApiWrapper.getInstance().setCallback(this.m_callback);
        NotificationCenter.scanHandlers(this);

        this.checkRightNow  = new TaskWrapper(new Task() {
            public void run() throws Exception {
                Logger.info("\u7f51\u7edc\u72b6\u6001\uff1a");
                final NetworkDetector networkDetector = NetworkDetector.instance();
                networkDetector.checkRightNow();
            }
        }, true);

        final NetworkDetector networkDetector2 = NetworkDetector.instance();
        Logger.info("\u7f51\u7edc\u72b6\u6001\uff1a");
        networkDetector2.checkRightNow();
    }

    /**
     * Assigns the account and its key only when none is set, so callers that need to switch
     * accounts must null currentAccountInfo first, as onLoginSucc does.
     */
    public static void resetCurrentAccountInfo(final YDAccountInfo currentAccountInfo) {
        synchronized (AppModel.class) {
            if (AppModel.currentAccountInfo == null) {
                AppModel.currentAccountInfo = currentAccountInfo;
                AppModel.key = AppModel.currentAccountInfo.getBuin() + "_" + AppModel.currentAccountInfo.getGid();
            }
        }
    }

    /**
     * Must be called on the main thread. It does nothing if an account is already set or if the
     * last stored account is not authenticated.
     */
    public static void checkAndUpdateCurrentAccountInfo() {
        if (!TaskManager.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }

        if (AppModel.currentAccountInfo != null) {
            return;
        }

        final AccountInfo lastAccountInfo = ApiWrapper.getInstance().getLastAccountInfo();
        if (!lastAccountInfo.IsAuthed()) {
            return;
        }

        resetCurrentAccountInfo(new YDAccountInfo(lastAccountInfo));
    }

    /**
     * Stores the installed marker that isFirstTimeLaunch checks.
     */
    private static void setIsInstalled() {
        ACache.get(YDApiClient.INSTANCE.getContext()).put("YouduAppIsInstalled", Integer.valueOf(1));
    }

    /**
     * check if first time launch the app
     */
    public static boolean isFirstTimeLaunch() {
        final Object asObject = ACache.get(YDApiClient.INSTANCE.getContext()).getAsObject("YouduAppIsInstalled");
        boolean b = true;
        // Any value other than 1, or no value at all, counts as a first launch.
        if (asObject != null && ((int)asObject == 1)) {
            b = false;
        }
        if (b) {
            setIsInstalled();
        }
        return b;
    }

    /**
     * Stores the current time; isFirstDayLaunch compares against it.
     */
    public static void updateCreatedTime() {
        ACache.get(YDApiClient.INSTANCE.getContext()).put("YouduAppCreatedTime", Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * retrieve last time app been created
     */
    private static long getCreatedTime() {
        // A missing value yields 0, the epoch date.
        final Object asObject = ACache.get(YDApiClient.INSTANCE.getContext()).getAsObject("YouduAppCreatedTime");
        if (asObject == null) {
            return 0L;
        }
        return (long)asObject;
    }

    /**
     * True when the stored creation time falls on a different day from now according to
     * Utils.isSameDay.
     */
    public static boolean isFirstDayLaunch() {
        final long createdTime = getCreatedTime();
        final long currentTimeMillis = System.currentTimeMillis();
        return !Utils.isSameDay(new Date(createdTime), new Date(currentTimeMillis));
    }

    /**
     * Sets up statistics and crash handling, and starts the background service if it is not
     * already created. It restores the last authenticated account before the first getModelMgr
     * call so the ModelManager is built for that account. It then clears leftover thumbnails and
     * temporary attachments and registers the network and clipboard monitors.
     */
    public void onAppCreate(Context context) {

        NetworkTrafficStatistics.init();
        ElectricityStatistics.init();
        CrashHandler.getInstance().init(context);

        if (!YouduService.CREATE) {
            final Intent intent = new Intent(context, YouduService.class);
            // From API 26 on, Android requires startForegroundService to start a service from the
            // background.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        final AccountInfo lastAccountInfo = ApiWrapper.getInstance().getLastAccountInfo();
        if (Logger.DEBUG) {
            Logger.debug("YouduApp onAppCreate:" + lastAccountInfo.GetBuin() + "," + lastAccountInfo.GetGid());
        }

        if (lastAccountInfo.IsAuthed()) {
            resetCurrentAccountInfo(LoginModel.getInstance().getAccountInfo());
        }

        this.getModelMgr().getDataManager().getCollectionDataManager().deleteThumbnail();
        this.getModelMgr().getAttachmentModel().clearTemporaryFile(null);

        FileUtils.clearAnalytics();
        ConnectivityChangeReceiver.setNetworkCallback(context);
        ClipBoardMonitor.getInstance().initClipBoardMonotor(context);
    }

    /**
     * The push content is parsed as JSON text, and its "mobileBindChangeState" integer is passed
     * to the setting model.
     */
    private void setMobileState(byte[] content) {
        JSONObject jsonObject = JSONObject.parseObject(new String(content));
        if (jsonObject == null) {
            Logger.info("onNotice:content is null");
            return;
        }

        int state = jsonObject.getInteger("mobileBindChangeState");

        Logger.info("mobile binding state\uff1a" + state);
        getModelMgr().getSettingModel().onMobileStateChange(state);
    }

    /**
     * Does nothing when no upgrade implementation is registered with YDApiClient.
     */
    private void checkUpgrade() {
        if (YDApiClient.INSTANCE.getUpgradeImpl() != null) {
            YDApiClient.INSTANCE.getUpgradeImpl().checkUpgrade();
        }
    }

    /**
     * Runs in a fixed order. A pending kick-out is replayed first and returns; otherwise a pending
     * login failure is replayed and returns. Only then does the foreground-transition work run.
     * Both handled flags read as true when absent, so a fresh install goes straight to the
     * foreground logic.
     */
    public void restore() {
        final boolean isKickoutHandled = this.getIsKickoutHandled();
        if (Logger.DEBUG) {
            Logger.debug("Restore: isKickOutHandled:" + isKickoutHandled);
        }

        if (!isKickoutHandled) {
            final AccountInfo lastAccountInfo = ApiWrapper.getInstance().getLastAccountInfo();
            final org.json.JSONObject kickOutReason = this.getKickOutReason();

            // Defaults when no saved reason exists: reason -1 and an empty message, which
            // onKickOut passes on to the dialog.
            int reason = -1;
            String message = "";

            if (kickOutReason != null) {
                try {
                    reason = kickOutReason.getInt("reason");
                    message = kickOutReason.getString("message");
                } catch (Exception error) {
                    Logger.error(error);
                }
            }
            // Replays through the same callback as a live kick-out. If an activity now exists, the
            // dialog path marks the kick-out handled.
            m_callback.onKickOut(lastAccountInfo.GetGid(), reason, message);
            return;
        }

        final boolean loginFailedHandled = this.isLoginFailedHandled();
        if (Logger.DEBUG) {
            Logger.debug("Restore: isLoginFailedHandled:" + loginFailedHandled);
        }

        if (!loginFailedHandled) {
            // Stored by ApiCallback.onLoginFailed when no activity was visible.
            final org.json.JSONObject asJSONObject = ACache.get(YDApiClient.INSTANCE.getContext()).getAsJSONObject("errorInfo");
            if (asJSONObject != null) {
                if (Logger.DEBUG) {
                    Logger.debug("Restore: loginfailed is not handled : " + asJSONObject.toString());
                }

                try {
                    final int int1 = asJSONObject.getInt("errorCode");
                    final String string = asJSONObject.getString("errorMessage");
                    m_callback.onLoginFailed(int1, string);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            } else if (Logger.DEBUG) {
                Logger.debug("Restore: login failed but info is null");
            }
            return;
        }

        // Coming back from the background with an authenticated account may need a fresh login
        // before the other requests below.
        if (this.getIsInBackground() && ApiWrapper.getInstance().getLastAccountInfo().IsAuthed()) {
            KeepAliveService.reloginIfNeeded();
        }

        if (this.getIsInBackground()) {
            // Clears the background flag before the checks. Together with hasCheckUpgrade, this
            // keeps the upgrade check and session refresh to once per foreground period.
            this.setIsInBackground(YDApiClient.appImpl.currentActivity(), false);

            if (!this.hasCheckUpgrade && ApiWrapper.getInstance().isHttpTokenValid()) {
                this.hasCheckUpgrade = true;
                this.checkUpgrade();
                this.refreshSessionList();
            }

            if (ApiWrapper.getInstance().isHttpTokenValid()) {
                this.checkOffLinePswEnable();
            }

            this.getModelMgr().getCollectionModel().getCompanyBanner();
            // A wipe that started but did not finish (see wipeData) is reported to the event
            // implementation with a null list instead of fetching a new wipe list.
            if (!this.getModelMgr().getDataManager().getCollectionDataManager().getIsFinishedWipeData()) {
                if (YDApiClient.INSTANCE.getEventImpl() != null) {
                    YDApiClient.INSTANCE.getEventImpl().onWipeData(null);
                }
            } else {
                this.checkWipeList();
            }
        }

        // The first restore in a process always runs these two checks, even when the app was not
        // marked as in the background.
        if (this.once) {
            this.checkOffLinePswEnable();
            this.checkWipeList();
            this.once = false;
        }
    }

    private void refreshSessionList() {
        Logger.info("refresh session List");
        YDApiClient.INSTANCE.getModelManager().getSessionModel().pullNewestSessions(false);
    }

    /**
     * Needs a locally stored device id. The fetch result pair is read as (first flag, list of wipe
     * entries).
     */
    public void checkWipeList() {
        if (DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext()) == null) {
            return;
        }
        this.getModelMgr().getOtherModel().fetchWipeList(new TaskCallback<Pair<Boolean, List<WipeInfo>>>() {
            public void onFinished(Pair<Boolean, List<WipeInfo>> args) {
                // b is true when args.first is false; only then is the list acted on.
                boolean b = !args.first;
                final List list = args.second;
                // Checks whether any entry matches the current account's buin and gid.
                if (b && list != null && list.size() > 0) {
                    boolean b2 = false;
                    for (int i = 0; i < list.size(); ++i) {
                        final WipeInfo wipeInfo = (WipeInfo)list.get(i);
                        final YDAccountInfo ydAccountInfo = AppModel.getModelMgr().getYdAccountInfo();
                        if (wipeInfo.getBuin() == ydAccountInfo.getBuin() && wipeInfo.getGid() == ydAccountInfo.getGid()) {
                            b2 = true;
                        }
                    }
                    // If the current account is listed, the cached models and server settings are
                    // dropped and the event implementation receives a copy of the list. Otherwise
                    // the listed accounts' local data is deleted here.
                    if (b2) {
                        AppModel.clearModelMgrs();
                        LoginModel.getInstance().clearServerSetting();
                        if (YDApiClient.INSTANCE.getEventImpl() != null) {
                            YDApiClient.INSTANCE.getEventImpl().onWipeData(new ArrayList<WipeInfo>(list));
                        }
                    } else {
                        AppModel.this.wipeData(list, new TaskCallback<Boolean>() {
                            public void onFinished(Boolean obj) {
                            }
                        });
                    }
                } else if (!b && !AppModel.this.getIsInBackground()) {
                    String offlinePassword = AppModel.this.getModelMgr().getDataManager().getCollectionDataManager().getOfflinePassword();
                    long currentTimeMillis = System.currentTimeMillis();
                    if (AppModel.this.lastShowPswTime == 0L) {
                        AppModel.this.lastShowPswTime = AppModel.this.getModelMgr().getDataManager().getCollectionDataManager().getLastShowPswTime();
                    }
                    if (!StringUtils.isEmptyOrNull(offlinePassword)) {
                        // Throttles the prompt to once per 10 minutes (600000 ms). For example,
                        // with lastShowPswTime = T, any time now in [T, T+600000] returns
                        // silently. A now earlier than T, such as after a clock change, does not
                        // suppress the prompt. A missing event implementation also returns.
                        if ((AppModel.this.lastShowPswTime + 600000L >= currentTimeMillis && currentTimeMillis >= AppModel.this.lastShowPswTime) || YDApiClient.INSTANCE.getEventImpl() == null) {
                            return;
                        }
                        YDApiClient.INSTANCE.getEventImpl().onEnterPassword();
                    }
                }
            }
        });
    }

    /**
     * Asks the server about the offline password only when no offline password is stored locally.
     */
    private void checkOffLinePswEnable() {
        String s = this.getModelMgr().getDataManager().getCollectionDataManager().getOfflinePassword();
        if (!StringUtils.isEmptyOrNull(s)) {
            return;
        }
        this.getModelMgr().getOtherModel().offlinePswEnable(null);
    }

    /**
     * Runs on the global executor. The finished-wipe flag is false while deletion is in progress,
     * so an interrupted wipe is detected by restore on the next foreground transition.
     */
    public void wipeData(final List<WipeInfo> list, final TaskCallback<Boolean> taskCallback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            public void run() throws Exception {
                AppModel.this.getModelMgr().getDataManager().getCollectionDataManager().setIsFinishedWipeData(false);
                // Clear
                for (final WipeInfo wipeInfo : list) {
                    // Deletes the per-account database folder; buin 100 and gid 5 give
                    // "/buin_100_user_5/" under DB_PATH.
                    FileUtils.forceDeleteDirectory(new File(FileUtils.combineFilePath(
                            FileUtils.DB_PATH, String
                            .format("/buin_%d_user_%d/", wipeInfo.getBuin(), wipeInfo.getGid()))));
                    DbUtils.clear(wipeInfo.getBuin(), wipeInfo.getGid());
                    // The whole cache root is removed on every iteration, not only the listed
                    // account's part.
                    FileUtils.forceDeleteDirectory(new File(FileUtils._CACHE_ROOT_));
                    FileUtils.forceDeleteDirectory(new File(FileUtils.ACACHE_PATH + "/" + wipeInfo
                            .getBuin() + "_" + wipeInfo.getGid()));
                    // The server is told the account was wiped, with gid and IMEI, only when the
                    // file-root folder deletion reports success.
                    if (FileUtils.forceDeleteDirectory(new File(FileUtils.FILE_ROOT + "/" + wipeInfo
                            .getBuin() + "_" + wipeInfo.getGid()))) {
                        AppModel.this.getModelMgr().getOtherModel().setWiped(wipeInfo.getGid(), DeviceUtils.getImei
                                (YDApiClient.INSTANCE.getContext()), null);
                    }
                }

                AppModel.this.getModelMgr().getDataManager().getCollectionDataManager().setIsFinishedWipeData(true);

                if (taskCallback != null) {
                    // The callback always receives true and runs on the main executor.
                    TaskManager.getMainExecutor().post(new Task() {
                        public void run() throws Exception {
                            taskCallback.onFinished(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Waits for an activity to become available, shows the dialog with it, then unregisters itself
     * so the dialog appears only once.
     */
    private void showKickOutDialog(final org.json.JSONObject json) {
        YDApiClient.appImpl.currentActivityWithCallback(new TaskCallback<Activity>() {
            public void onFinished(Activity activity) {
                AppModel.this.doShowKickoutDialog(activity, json);
                YDApiClient.appImpl.clearActivityCallBack(this);
            }
        });
    }

    /**
     * Chooses the text to show. If "message" or "reason" cannot be read, type becomes -1 and a
     * generic prompt is used. A reason with an empty message gets a standard text containing the
     * reason number. Afterwards the kick-out is marked handled and the saved info is cleared.
     */
    private void doShowKickoutDialog(final Activity activity, final org.json.JSONObject jsonObject) {
        String info = null;
        int type;
        try {
            info = jsonObject.getString("message");
            type = jsonObject.getInt("reason");
        } catch (JSONException ex) {
            ex.printStackTrace();
            type = -1;
        }

        if (type == -1) {
            info = LanguageUtil.getString(R.string.fs_kickout_prompt, "-1");
        } else if (StringUtils.isEmptyOrNull(info)) {
            info = LanguageUtil.getString(R.string.fs_kicked_out, String.valueOf(type));
        }

        if (YDApiClient.INSTANCE.getEventImpl() != null) {
            YDApiClient.INSTANCE.getEventImpl().onShowKickout(activity, info);
        }
        this.setIsKickoutHandled(YDApiClient.INSTANCE.getContext(), true, null);
    }

    /**
     * hasCheckUpgrade here is the new background state; it is saved as "IsRunningInBackground" and
     * the opposite is passed to ApiWrapper as the foreground state.
     */
    public void setIsInBackground(final Context context, final boolean hasCheckUpgrade) {
        // Going to the background re-arms the once-per-foreground checks.
        if (hasCheckUpgrade) {
            this.hasCheckUpgrade = false;
            this.hasCheckOffLinePsw = false;
        }
        // Persisted so getIsInBackground still knows the state after the process restarts.
        YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", 0).edit().putBoolean("IsRunningInBackground", hasCheckUpgrade).apply();
        this.inBackground = Boolean.valueOf(hasCheckUpgrade);

        ApiWrapper.getInstance().setAppOnForeground(!hasCheckUpgrade);

        // The launch-time bookkeeping below is skipped until a device id is stored locally.
        if (StringUtils.isEmptyOrNull(DeviceUtils.getDeviceIdFromLocal(context))) {
            return;
        }

        if (hasCheckUpgrade) {
            if (this.lastLaunchTime != 0L) {
                this.lastLaunchTime = 0L;
            }
        } else if (this.lastLaunchTime == 0L) {
            this.lastLaunchTime = System.currentTimeMillis();
            if (!AppModel.launchFlag) {
                AppModel.isFirstDayLaunch();
                AppModel.isFirstTimeLaunch();
                AppModel.launchFlag = true;
                AppModel.updateCreatedTime();
            }
        }

    }

    /**
     * Loaded once from the "Common" preferences and defaults to false; later changes come only
     * through setIsInBackground.
     */
    public boolean getIsInBackground() {
        if (this.inBackground == null) {
            this.inBackground = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", 0).getBoolean("IsRunningInBackground", false);
        }
        return (boolean) this.inBackground;
    }

    /**
     * A null JSON object stores an empty string under "KickOutInfo", replacing any earlier saved
     * reason.
     */
    public void setIsKickoutHandled(final Context context, final boolean hasCheckUpgrade, final org.json.JSONObject jsonObject) {
        final ACache value = ACache.get(context);
        value.put("IsKickoutHandle", Boolean.valueOf(hasCheckUpgrade));
        if (jsonObject == null) {
            value.put("KickOutInfo", "");
        } else {
            value.put("KickOutInfo", jsonObject);
        }
    }

    /**
     * A null JSON object leaves the previously stored "errorInfo" in place.
     */
    public void setIsLoginFailedHandled(final Context context, final boolean hasCheckUpgrade, final org.json.JSONObject jsonObject) {
        final ACache value = ACache.get(context);
        value.put("IsLoginFailedHandled", Boolean.valueOf(hasCheckUpgrade));
        if (jsonObject != null) {
            value.put("errorInfo", jsonObject);
        }
    }


    /**
     * An absent flag counts as handled, so nothing is replayed before the first failure has been
     * recorded.
     */
    public boolean isLoginFailedHandled() {
        Object asObject = ACache.get(YDApiClient.INSTANCE.getContext()).getAsObject("IsLoginFailedHandled");
        if (asObject == null) {
            return true;
        }
        return (boolean)asObject;
    }

    /**
     * An absent flag counts as handled.
     */
    public boolean getIsKickoutHandled() {
        Object asObject = ACache.get(YDApiClient.INSTANCE.getContext()).getAsObject("IsKickoutHandle");
        if (asObject == null) {
            return true;
        }
        return (boolean)asObject;
    }

    public org.json.JSONObject getKickOutReason() {
        return ACache.get(YDApiClient.INSTANCE.getContext()).getAsJSONObject("KickOutInfo");
    }

    @NotificationHandler(name = "kNetworkChangedNotification")
    private void onNetworkChanged(final boolean reachable) {
        if (this.reachable && reachable) {
            return;
        }
        this.reachable = reachable;

        Logger.info("network changed to " + NetworkDetector.instance().getNetworkState() + ", reachable:" + reachable);

        ApiWrapper.getInstance().setNetworkAvailable(reachable);
        // Restoring reachability, or being in the foreground with the screen unlocked, resets the
        // backoff, so the next failure waits only 3000 ms.
        if (reachable || (Utils.isAppOnForeground() && !Utils.isScreenLocked())) {
            AppModel.gCheckReachableInterval = 0;
        }

        if (!reachable) {
            if (AppModel.gCheckReachableInterval == 0) {
                AppModel.gCheckReachableInterval = 3000;
            } else {
                AppModel.gCheckReachableInterval += 5000;
            }

            if (AppModel.gCheckReachableInterval > 30000) {
                AppModel.gCheckReachableInterval = 3000;
            }

            // Removing first keeps only one pending check in the queue.
            TaskManager.getMainExecutor().remove(this.checkRightNow);
            TaskManager.getMainExecutor().postDelayed(this.checkRightNow, (long)AppModel.gCheckReachableInterval);
        }
    }

    /**
     * Adapts ApiWrapper callbacks into calls on the current account's models, NotificationCenter
     * posts and EventImpl UI calls.
     */
    private class ApiCallback implements ApiWrapper.ApiWrapperCallback
    {
        public void onLoginFailed(int errorCode, String errorMessage) {

            ElectricityStatistics.getInstance().onLogin(false);

            Logger.info("login failed errorcode " + errorCode + "，errorMessage " + errorMessage);

            // Error 311 skips the UI handling and analytics but still posts the failure
            // notification below.
            if (errorCode != 311) {
                    final Activity currentActivity = YDApiClient.appImpl.currentActivity();
                    if (currentActivity != null) {
                        if (Logger.DEBUG) {
                            Logger.debug("handled login failed when current activity is not null");
                        }

                        if (YDApiClient.INSTANCE.getEventImpl() != null) {
                            // Errors 315, 316 and 317 get no message from this code, but they are
                            // still marked as handled.
                            if (errorCode != 316 &&
                                    errorCode != 315 &&
                                    errorCode != 317) {
                                final EventImpl eventImpl = YDApiClient.INSTANCE.getEventImpl();
                                eventImpl.showLoginFailedMessage(errorCode, errorMessage, "");
                            }
                        }

                        AppModel.this.setIsLoginFailedHandled(currentActivity, true, null);
                    } else {
                        Logger.info("set loginfailedhandled to false" + YDApiClient.INSTANCE.getContext());
                        org.json.JSONObject errorMap = new org.json.JSONObject();
                        try {
                            errorMap.put("errorCode", errorCode);
                            errorMap.put("errorMessage", errorMessage);
                        } catch (JSONException error) {
                            Logger.error(error);
                        }

                        AppModel.this.setIsLoginFailedHandled(YDApiClient.INSTANCE.getContext(), false, errorMap);
                    }

                    YDAnalytics.getInstance().loginEnd(errorCode);
            }
            NotificationCenter.post("kLoginFailNotification", errorCode, errorMessage);
        }

        /**
         * Refreshes the account and the model manager, posts the success notification, runs the
         * checks that must finish before the background task, then starts many fetches on the
         * global executor.
         */
        public void onLoginSucc(long gid) {
            if (Logger.DEBUG) {
                Logger.debug("gid:" + gid);
            }

            LoginModel.getInstance().saveServerSettingForCloud(YDLoginModel.getInstance().getAccountInfo().getBuin());
            YDAnalytics.getInstance().loginEnd(0);

            ElectricityStatistics.getInstance().onLogin(true);

            SessionPresenter.setIsLoadSession(false);

            PushModel.INSTANCE.updatePushTokenToYouduServer();

            // Cleared first because resetCurrentAccountInfo only assigns when the account is null;
            // without this, the previous account would be kept.
            AppModel.currentAccountInfo = null;
            resetCurrentAccountInfo(LoginModel.getInstance().getAccountInfo());
            // getModelMgr uses the key just recomputed, so this sets the account on the new
            // account's manager.
            AppModel.getModelMgr().setYdAccountInfo(AppModel.currentAccountInfo);

            NotificationCenter.post("kLoginSuccNotification", gid);

            if (YDApiClient.INSTANCE.getNotificationImpl() != null) {
                YDApiClient.INSTANCE.getNotificationImpl().cancelExternalPushIfNeeded();
            }

            if (!AppModel.this.hasCheckUpgrade) {
                AppModel.this.hasCheckUpgrade = true;
                AppModel.this.checkUpgrade();
            }

            AppModel.this.checkOffLinePswEnable();
            AppModel.this.getModelMgr().getMsgModel().pushReadReceiptToServerIfNeed();
            AppModel.this.getModelMgr().getMsgModel().updateReceiptStatus();

            // These fetches run off the calling thread. Their order is kept as written.
            TaskManager.getGlobalExecutor().post(new Task() {
                public void run() throws Exception {
                    AppModel.this.getModelMgr().getOrgModel().didLoginSuccess();
                    AppModel.this.getModelMgr().getSessionModel().loginSuccess();
                    AppModel.this.getModelMgr().getCollectionModel().fetchFreqUsersAndSessions();
                    AppModel.this.getModelMgr().getCollectionModel().sendHotList();
                    AppModel.this.getModelMgr().getSettingModel().fetchSettingPreference();
                    AppModel.this.getModelMgr().getGroupTalkieModel().fetchGroupTalkies();
                    AppModel.this.getModelMgr().getStateModel().onLoginSuccess();
                    AppModel.this.getModelMgr().getSettingModel().getCommonConfigs();
                    AppModel.this.getModelMgr().getSettingModel().getAutoDownloadImgSizeCfg();
                    AppModel.this.getModelMgr().getSettingModel().refreshGlobalTranslationCfg();
                    AppModel.this.getModelMgr().getSettingModel().loginSuccess();
                    AppModel.this.getModelMgr().getSettingModel().updateMsgRemindPreference();
                    AppModel.this.getModelMgr().getCollectionModel().updateAppNotice();
                    // 支持多设备登陆功能
                    AppModel.this.getModelMgr().getOtherModel().fetchDevices();
                    // 初始化时检查是否有改密码需求
                    AppModel.this.getModelMgr().getOtherModel().checkChangePsw();
                    // 拉IM配置
                    AppModel.this.getModelMgr().getOtherModel().fetchChatExt(null);
                    // 拉关注列表
                    AppModel.this.getModelMgr().getMonitorModel().pullAndSaveAttentionUserList();
                    // 崩溃文件重发
                    FeedbackModel.resendCrashReport();
                    AppModel.this.getModelMgr().getAgoraModel().onLoginSuccess();
                    // 拉置顶联系人
                    AppModel.this.getModelMgr().getCollectionModel().pullStickySession();
                    // 拉违禁词
                    AppModel.this.getModelMgr().getSettingModel().fetchTabooWords();
                    // 拉聊天菜单
                    AppModel.this.getModelMgr().getSettingModel().fetchChatMenu();
                    // 获取会议clientId
                    AppModel.this.getModelMgr().getOtherModel().getMeetingClientId();
                    AppModel.this.getModelMgr().getOtherModel().getRecognitionSDKToken();
                    //初始化语音识别SDK
                    AppModel.this.getModelMgr().getSpeechModel().initSpeechConfig();
                }
            });

            // Runs on the calling thread, outside the background task, so it may finish before or
            // after the fetches above.
            getModelMgr().getSessionModel().createAppSession("sysFileAssistant", null);

        }

        public void onConnectStateChanged() {
            NotificationCenter.post("kConnectStateChangeNotification");
        }

        /**
         * The reason and message are packed as JSON with keys "reason" and "message", the format
         * restore and doShowKickoutDialog read.
         */
        public void onKickOut(long gid, int type, String message) {
            Logger.info("kickout");

            final Activity currentActivity = YDApiClient.appImpl.currentActivity();
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                jsonObject.put("reason", type);
                jsonObject.put("message", message);
            } catch (Exception error) {
                Logger.error(error);
            }

            // Any ongoing Agora model session is forced to leave before the kick-out is shown or
            // saved.
            AppModel.this.getModelMgr().getAgoraModel().leaveForce(null);
            // Without a current activity, the kick-out is saved unhandled and restore() replays it
            // later.
            if (currentActivity != null) {
                AppModel.this.showKickOutDialog(jsonObject);
            } else {
                Logger.info("set KickoutHandled to false" + YDApiClient.INSTANCE.getContext());
                AppModel.this.setIsKickoutHandled(YDApiClient.INSTANCE.getContext(), false, jsonObject);
            }
        }

        /**
         * Forwards to the state model with false; onRcaUserState uses the same path with true.
         */
        public void onUserState(ArrayList<UserState> args) {
            AppModel.this.getModelMgr().getStateModel().onUserState(args, false);
        }

        public void onRcaUserState(ArrayList<UserState> args) {
            AppModel.this.getModelMgr().getStateModel().onUserState(args, true);
        }

        public void onNewMessage(PushMsgInfo pushMsgInfo) {
            AppModel.this.getModelMgr().getMsgModel().receiveNewMessagePush(pushMsgInfo);
        }

        public void onSessionChanged(PushSessionInfo pushSessionInfo) {
            AppModel.this.getModelMgr().getSessionModel().receiveSessionChangedPush(pushSessionInfo);
        }

        /**
         * Only data type 0 is handled; other types are ignored.
         */
        public void onTransmit(TransmitInfo transmitInfo) {
            if (transmitInfo.getDataType() == 0) { // 公共号改变
                AppModel.this.getModelMgr().getCollectionModel().onAppNoticesChange(transmitInfo.getContent());
            }
        }

        public void onTcpServerLoggedIn(String serverIp, int port) {
        }

        public void onMsgRead(MsgReadInfo msgReadInfo) {
            AppModel.this.getModelMgr().getMsgModel().receiveMsgReadPush(msgReadInfo);
        }

        public void onReloginStart() {
            YDAnalytics.getInstance().loginStart(5);
        }

        public void onFetchEnterpriseList(ArrayList<EntAccount> args) {
            NotificationCenter.post("kFetchEnterpriseList", args);
        }

        public void onFetchEnterpriseFailed(int errorcode, String errorMessage) {
            // Posts an empty list so listeners waiting for the enterprise list still get a result.
            NotificationCenter.post("kFetchEnterpriseList", new ArrayList());
            if (YDApiClient.appImpl.currentActivity() != null) {
                if (YDApiClient.INSTANCE.getEventImpl() != null) {
                    final EventImpl eventImpl = YDApiClient.INSTANCE.getEventImpl();
                    eventImpl.showLoginFailedMessage(errorcode, errorMessage,
                            LanguageUtil.getString(R.string.failed_to_get_verfication_code));
                }
            }
        }

        public void onSendSmsCodeFailed(int errorcode, String errorMessage) {
            NotificationCenter.post("kSendSmsLoginCodeFailed", errorcode, errorMessage);
        }

        public void onSendSmsCodeSucc(int expireTime, int frequencyTime) {
            NotificationCenter.post("kSendSmsLoginCodeSucc", expireTime, frequencyTime);
        }

        public void onVerifySmsCodeFailed(int errorcode, String errorMessage) {
            NotificationCenter.post("kVerifySmsCodeFailed", errorcode, errorMessage);
        }

        public void onVerifySmsCodeSucc() {
            NotificationCenter.post("kVerifySmsCodeSuccess");
        }

        /**
         * Uses the same notification name as onFetchServerInfoSucc. The boolean says whether any
         * servers were returned. With no servers, the payload is {"message": ...}, using
         * errorMessage or, when it is empty, the localized no-result text. Otherwise the payload
         * is the server list, even though the call failed.
         */
        public void onFetchServerInfoFailed(int errorcode, String errorMessage, ArrayList<ServInfo> servInfos) {
            final JSONArray jsonArray = LoginModel.getInstance().toJSONArray(servInfos);
            final boolean b = jsonArray.size() > 0;
            String stringUrl;
            if (jsonArray.size() == 0) {
                JSONObject json = new JSONObject();
                json.put("message", errorMessage.length() == 0 ? LanguageUtil.getString(R.string.no_search_result) : errorMessage);
                stringUrl = json.toJSONString();
            } else {
                stringUrl = jsonArray.toJSONString();
            }
            NotificationCenter.post("kFetchServerInfoSucc", b, stringUrl);
        }

        public void onFetchServerInfoSucc(ArrayList<ServInfo> servInfos) {
            NotificationCenter.post("kFetchServerInfoSucc", true, LoginModel.getInstance().toJSONArray(servInfos).toJSONString());
        }

        public void onLogoutResult(int succ) {
            NotificationCenter.post("onLogoutResult", succ);
        }

        public void onStatisDataReceived(String data) {
            AppModel.this.getModelMgr().getDataManager().getUpgradeHttpManager().setDataToServer(data);
        }

        public void onMobileMsgRemindSwitchChanged(int on) {
            AppModel.this.getModelMgr().getSettingModel().setMsgRemindPreferenceLocal(on == 1);
        }

        /**
         * Posts the DNS detection result and also passes it to the app's error-code presenter.
         */
        public void onDnsDetectResult(int errorcode, String errorMessage) {
            NotificationCenter.post("kNotificationNameDNSDetectResult", errorcode, errorMessage);
            YDApiClient.appImpl.errorCodePresenter().OnError(errorcode, errorMessage);
        }

        /**
         * Dispatches by the notice's data type; types not listed in the switch are ignored.
         */
        public void onNotice(final NoticeInfo noticeInfo) {
            if (noticeInfo == null) {
                return;
            }
            if (Logger.DEBUG) {
                Logger.info("onNotice:" + noticeInfo.getDataType());
            }

            switch (noticeInfo.getDataType()) {
                case 9: {
                    AppModel.this.getModelMgr().getCollectionModel().onCommonConfigChanged(noticeInfo.getContent());
                    break;
                }
                case 3: {
                    // 公共号配置发生变化
                    AppModel.this.getModelMgr().getCollectionModel().onAppChange(noticeInfo.getContent());
                    break;
                }
                case 4: { // 会话事件
                    AppModel.this.getModelMgr().getSessionModel().handleEventList();
                    break;
                }
                case 6: { // 会话免打扰设置变化
                    AppModel.this.getModelMgr().getSessionModel().onSessionSetNoDisturb(noticeInfo.getContent());
                    break;
                }
                case 2: { // 手机绑定状态变化
                    // Reloads the common configs before applying the new mobile binding state
                    // taken from the notice content.
                    AppModel.this.getModelMgr().getSettingModel().getCommonConfigs();
                    AppModel.this.setMobileState(noticeInfo.getContent());
                    break;
                }
                case 5: {
                    AppModel.this.getModelMgr().getMonitorModel().onImmediateEvent(noticeInfo.getContent());
                    break;
                }
            }
        }
    }
}
