/*
 * Process-wide singleton for upgrade prompts. checkUpgrade registers this object's notification
 * handlers and asks the upgrade model to fetch upgrade info. The "FetchUpgradeInfoComplted"
 * notification then delivers it to didFetchUpgradeInfo, which decides whether to prompt and, for
 * HTTP results already current, clears old packages. The prompt waits for a current activity
 * through a callback and shows one dialog at a time, guarded by isShowing. It records when it was
 * shown, which feeds the next throttling decision. showNewVersionTipsIfNeeded separately shows
 * post-upgrade notes.
 */
package im.xinda.youdu.ui.presenter;

import android.app.Activity;
import android.content.Context;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.DBMigrationActivity;
import im.xinda.youdu.ui.activities.LaunchPermissionActivity;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.PhoneIdentifyDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.dialog.UpgradeDialog;
import im.xinda.youdu.ui.widget.ProgressNotification;

import java.io.File;
import java.util.Date;

public class UpgradeNotifyPresenter {
    /**
     * Last non-null info delivered by the handler; downloadOrInstall and _showDialog dereference
     * it, so they rely on a prior fetch.
     */
    private UpgradeInfo m_upgradeInfo = null;
    /**
     * Set by each checkUpgrade call and read when the result arrives, so a later check overwrites
     * the flag for a fetch still pending.
     */
    private boolean triggerByUser = false;
    private static UpgradeNotifyPresenter m_upgradeNotifyPresenter = null;
    /**
     * True while the upgrade or redownload dialog is up; it blocks a second upgrade dialog and is
     * cleared on any button click or dismissal.
     */
    private boolean isShowing = false;
    private UpgradeNotifyPresenter() {
    }

    public synchronized static UpgradeNotifyPresenter getInstance() {
        if (m_upgradeNotifyPresenter == null) {
            m_upgradeNotifyPresenter = new UpgradeNotifyPresenter();
        }
        return m_upgradeNotifyPresenter;
    }

    public void checkUpgrade(boolean triggerByUser) {
        this.triggerByUser = triggerByUser;
        // This object's handlers are cleared before being scanned again, so repeated checks do not
        // leave it registered more than once.
        NotificationCenter.clearHandlers(this);
        NotificationCenter.scanHandlers(this);
        YDApiClient.INSTANCE.getModelManager().getUpgradeModel().fetchUpgradeInfo(triggerByUser);
    }

    /**
     * Prompts only when an upgrade is needed and the installed app is not already the latest. One
     * of three must also hold: the user asked, or the upgrade is forced and was last shown over
     * 7,200,000 ms (2 h) ago, or it was last shown on another day. Example: a non-forced prompt
     * shown at 09:00 is not shown by an automatic check at 15:00 the same day. A forced one is,
     * since 6 h exceed 2 h.
     */
    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private void didFetchUpgradeInfo(UpgradeInfo info, boolean isHttp) {

        if (info == null)
            return;
        m_upgradeInfo = info;
        if (m_upgradeInfo.isNeedUpgrade() && !Utils.isLatestVersion(YouduSDK.getContext(), info) &&
                (triggerByUser ||
                        (m_upgradeInfo.isForce() && m_upgradeInfo.getLastShowDialogTime().getTime() + 2 * 60 * 60 * 1000 < System.currentTimeMillis()) ||
                        !Utils.isSameDay(m_upgradeInfo.getLastShowDialogTime(), new Date()))) {

            showDialog();

        }


        //如果是来自http, 并且已是最新版本则删除旧的安装包
        if (isHttp && Utils.isLatestVersion(YouduSDK.getContext(), info)) {
            // Package deletion runs on the global executor, off the thread that delivered the
            // notification.
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() {
                    FileUtils.deleteDirectory(new File(FileUtils.APK_PATH));
                }
            });
        }
    }


    /**
     * The confirm button starts the download; any button clears isShowing. The dialog is shown
     * before the flag is set, and the click handler resets it.
     */
    public void showRedownloadDialog(Context context, final String url, final String versionName) {
        new TextDialog(context).
                setContent(LanguageUtil.getString(R.string.fs_sure_to_download_again, versionName + ")")).
                setFirstButton(LanguageUtil.getString(R.string.determine)).
                setSecondButton(LanguageUtil.getString(R.string.cancel)).
                setDialogButtonClick(s2 -> {
                    if (s2.equals(LanguageUtil.getString(R.string.determine))) {
                        ProgressNotification.downloadApk(url, versionName);
                    }
                    isShowing = false;
                }).show();
        isShowing = true;
    }

    private void showDialog() {
        // The callback may run later, once an activity exists. Finishing activities are ignored
        // and the callback stays registered; otherwise it unregisters itself before showing.
        YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
            @Override
            public void onFinished(Activity activity) {
                Logger.info("showDialog but currentActivity is null");
                if (activity.isFinishing()) {
                    return;
                }
                YouduSDK.clearActivityCallBack(this);
                _showDialog(this, activity);
            }
        });
    }

    public void _showDialog(TaskCallback<Activity> activityTaskCallback, Activity activity) {
        String description = LanguageUtil.getString(R.string.fs2_lates_feature, m_upgradeInfo.getVersionName(), m_upgradeInfo.getUpgradeDesc());
        // No upgrade dialog appears over the launch-permission or DB-migration screens, or while
        // one is already showing; nothing here retries afterwards.
        if (!(activity instanceof LaunchPermissionActivity) && !(activity instanceof DBMigrationActivity) && !isShowing) {
            // "upgrage_imediately" downloads or installs. A "close" click starts a background
            // download only when Wi-Fi is active.
            MaterialDialog dialog = new UpgradeDialog(activity).setTitle(LanguageUtil.getString(R.string.discover_the_new_version)).setIcon(R.drawable.a1000_039).setContent(description).setButton(LanguageUtil.getString(R.string.upgrage_imediately)).setDialogButtonClick(s -> {
                isShowing = false;
                if (s.equals(LanguageUtil.getString(R.string.upgrage_imediately))) {
                    downloadOrInstall();
                } else if (s.equals("close") && Utils.isWiFiActive(YouduSDK.getContext())) {
                    downloadApk(true);
                }
            });
            dialog.setOnDismissListener(di -> isShowing = false);
            dialog.show();
            YouduSDK.clearActivityCallBack(activityTaskCallback);
            isShowing = true;
            // The show time is stored and saved through the upgrade model; didFetchUpgradeInfo
            // compares against it for the 2-hour and same-day rules.
            m_upgradeInfo.setLastShowDialogTime(new Date());
            YDApiClient.INSTANCE.getModelManager().getUpgradeModel().saveUpgradeInfo(m_upgradeInfo);
        }
    }

    /**
     * Runs on the global executor; background is true only for the download started by closing the
     * dialog on Wi-Fi.
     */
    private void downloadApk(final boolean background) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                YDApiClient.INSTANCE.getModelManager().getUpgradeModel().downloadLatestApp(m_upgradeInfo, background);
            }
        });
    }

    private void downloadOrInstall() {
        // An already downloaded package is installed directly; otherwise a foreground download
        // starts.
        if (m_upgradeInfo.isApkDownloaded()) {
            install();
        } else {
            downloadApk(false);
        }
    }

    private void install() {
        String apkPath = m_upgradeInfo.getApkPath();
        ActivityDispatcher.installApk(YouduSDK.getContext(), apkPath);
    }


    /**
     * Returns true only when a dialog chain was started. Checks run in order: resource flag, an
     * Activity context, not finishing, and the model's new-version state. Shortcuts are created
     * before any dialog. The phone-identify dialog comes first when that feature is off;
     * clickListener only receives clicks from the version-notes dialog.
     */
    public boolean showNewVersionTipsIfNeeded(final Context context, DialogButtonClick clickListener) {
        if (context.getResources().getBoolean(R.bool.hide_new_feature)) {
            return false;
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        if (((Activity) context).isFinishing()) {
            return false;
        }
        if (!YDApiClient.INSTANCE.getModelManager().getUpgradeModel().isNewVersion()) {
            return false;
        }

        ShortcutPresenter.INSTANCE.createAll(context);

        if (!YDApiClient.INSTANCE.getModelManager().getCollectionModel().isOpenPhoneIdentify()) {
            new PhoneIdentifyDialog(context).setDialogButtonClick(s -> {
                if ("PhoneIdentifySetting".equalsIgnoreCase(s)) {
                    ActivityDispatcher.gotoPhoneIdentify(context, 8);
                } else {
                    showNewVersionDialog(context, clickListener);
                }
            }).show();
        } else {
            showNewVersionDialog(context, clickListener);
        }

        return true;
    }

    public void showNewVersionDialog(Context context, DialogButtonClick clickListener) {
        // The notes are a fixed literal rather than a string resource, so they are not localized
        // through LanguageUtil like the title and button.
        new UpgradeDialog(context).setTitle(LanguageUtil.getString(R.string.new_version_notes)).setIcon(R.drawable.a1000_040).setContent("- 推出全新表情，让沟通增加生趣，交流氛围轻松\n" +
                "- 新增群禁言功能、支持设置多个管理员身份，群组管理更有序\n" +
                "- 图片支持编辑，多样工具让重点一目了然\n" +
                "- 支持OPPO/VIVO手机消息推送，消息实时提醒\n" +
                "- 会话消息通过自定义菜单直接转入内部系统，增强系统间协作").setButton(LanguageUtil.getString(R.string.i_know)).setDialogButtonClick(clickListener).show();
    }

}
