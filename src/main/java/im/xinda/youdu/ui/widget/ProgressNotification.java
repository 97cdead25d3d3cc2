/*
 * Shows one app-upgrade download as a system notification through a single shared instance.
 * download decides whether to install an already fetched package, ask before replacing another
 * in-progress version, or start fresh. _download adds a mobile-network warning, and doDownloadApk
 * runs the fetch on the global executor. The builder lives in map under id -100, and show,
 * updateProgress, onSuccess and onFailure all reuse it to rewrite that one notification.
 * mVersionName holds the version being fetched from show until onSuccess or onFailure clears it,
 * and download reads it to detect a competing download.
 */
package im.xinda.youdu.ui.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

public class ProgressNotification {

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static ProgressNotification progressNotification;
    /**
     * Holds the live builder under id -100: a Notification.Builder from API 26 on, a
     * NotificationCompat.Builder before. That is why the type is Object and every use checks
     * instanceof.
     */
    private SparseArray<Object> map = null;
    private final NotificationManager manager = (NotificationManager) YouduSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Kept so the failure notification can carry the address as an extra.
     */
    private String downloadUrl;
    private String mVersionName;
    /**
     * Last reported percent; set to -1 right after a download starts.
     */
    private int progress;

    private ProgressNotification() {
        map = new SparseArray<Object>();
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized ProgressNotification getInstance() {
        if (progressNotification == null) {
            progressNotification = new ProgressNotification();
        }
        return progressNotification;
    }


    public static void downloadApk(final String url, final String versionName) {
        getInstance().download(url, versionName);
    }

    public void showNotification(String showTicker, String title, String content) {
        // Any earlier notification is cancelled and its builder dropped first, so each show starts
        // from a fresh builder.
        if (map.get(-100) != null) {
            cancel(-100);
        }
        Object notification = getNotification(YouduSDK.getContext(), showTicker, title, content);
        map.put(-100, notification);
        // Every notification uses the same tag and id, so later notify calls replace this one in
        // place instead of adding new ones.
        if (notification instanceof Notification.Builder)
            manager.notify("FeloProgressNotification", -100, ((Notification.Builder) notification).build());
        else if (notification instanceof NotificationCompat.Builder)
            manager.notify("FeloProgressNotification", -100, ((NotificationCompat.Builder) notification).build());
    }

    private Object getNotification(Context context, String showTicker, String title, String content) {
        // Channels and the channel-taking Notification.Builder constructor exist only from API 26.
        boolean hasSDK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (hasSDK) {
            // Ongoing and not auto-cancelled, so the user cannot swipe it away during the
            // download. It starts with a determinate bar at 0 of 100.
            Notification.Builder builder = new Notification.Builder(context, "youdu_channel_03")
                    .setSmallIcon(R.drawable.a40_001)
                    .setLargeIcon(UiUtils.INSTANCE.getLogo())
                    .setTicker(showTicker)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setProgress(100, 0, false);

            // On API 26 and later a notification needs its channel registered. This registers the
            // channel each time with sound turned off and white lights.
            NotificationChannel channel = new NotificationChannel("youdu_channel_03",
                    "ProgressNotification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setSound(null, null);
            channel.setLightColor(Color.argb(0xff, 0xff, 0xff, 0xff));
            manager.createNotificationChannel(channel);
            return builder;
        } else {
            // Older versions get an auto-cancel, high-priority notification without an initial
            // bar. The bar appears with the first progress update.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "youdu_channel_03")
                    .setSmallIcon(R.drawable.a40_001)
                    .setLargeIcon(null)
                    .setContentTitle(title)
                    .setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(showTicker);
            builder.setAutoCancel(true);
            builder.setLights(Color.argb(0xff, 0xff, 0xff, 0xff), 1000, 3000);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            return builder;
        }
    }

    /**
     * Removes both the posted notification and the stored builder, so later updates find nothing
     * to rewrite.
     */
    private void cancel(int id) {
        manager.cancel("FeloProgressNotification", id);
        map.remove(id);
    }

    /**
     * Non-null only between show and the success or failure handler, that is, while a download
     * runs.
     */
    public String getVersionName() {
        return mVersionName;
    }

    public void download(final String url, final String versionName) {
        // If the same version is already downloading, only a hint is shown, and only when a
        // current activity exists to show it.
        if (YDApiClient.INSTANCE.getModelManager().getUpgradeModel().isDownloading(versionName)) {
            if (YouduSDK.currentActivity() != null)
                ((BaseActivity) YouduSDK.currentActivity()).showHint(LanguageUtil.getString(R.string.fs_already_downloading, versionName), true);
            return;
        }

        UpgradeInfo upgradeInfo = YDApiClient.INSTANCE.getModelManager().getUpgradeModel().getUpgradeInfo();
        // A package for the same version that is already on disk is installed directly, with no
        // new download.
        if (upgradeInfo != null && upgradeInfo.getVersionName().equals(versionName) && upgradeInfo.isApkDownloaded()) {
            ActivityDispatcher.installApk(YouduSDK.getContext(), upgradeInfo.getApkPath());
        } else if (YDApiClient.INSTANCE.getModelManager().getUpgradeModel().isDownloading(getVersionName())) {
            if (YouduSDK.currentActivity() != null)
                new TextDialog(YouduSDK.currentActivity()).setContent(LanguageUtil.getString(R.string.fs2_downloading_continue, getVersionName(), versionName))
                        .setSecondButton(LanguageUtil.getString(R.string.cancel))
                        .setFirstButton(LanguageUtil.getString(R.string.determine))
                        .setHintColor(Color.RED)
                        .setDialogButtonClick((content) -> {
                            if (content.equals(LanguageUtil.getString(R.string.determine)))
                                _download(url, versionName);
                        }).show();
        } else {
            _download(url, versionName);
        }
    }

    public void _download(final String url, final String versionName) {
        // When Utils.isMobileAvailable reports true, the download waits for the user to pick
        // continue, and with no current activity it never starts. Otherwise it starts at once.
        if (Utils.isMobileAvailable()) {
            if (YouduSDK.currentActivity() != null) {
                new TextDialog(YouduSDK.currentActivity()).setContent(LanguageUtil.getString(R.string.app_might_be_large_a_wifi_environment_is_recommended))
                        .setFirstButton(LanguageUtil.getString(R.string.continue_download))
                        .setSecondButton(LanguageUtil.getString(R.string.cancel))
                        .setDialogButtonClick((content) -> {
                            if (content.equals(LanguageUtil.getString(R.string.continue_download))) {
                                doDownloadApk(url, versionName);
                            }
                        }).show();
            }
        }
        else
            doDownloadApk(url, versionName);
    }


    public void doDownloadApk(final String url, final String versionName) {
        // The whole fetch runs as one task on the global executor. downloadApp returns the saved
        // path when it finishes, and its status callback feeds progress while it runs.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                downloadUrl = url;
                // show sets mVersionName and posts the fresh notification before any progress can
                // arrive.
                show(versionName);
                progress = -1;
                String path = YDApiClient.INSTANCE.getModelManager().getUpgradeModel().downloadApp(url, versionName, status -> {
                    // Each status is a pair whose second element is the percent, so 42 draws the
                    // bar at 42 of 100.
                    updateProgress((String) status.first, (int) status.second);
                });
                // Success needs a path ending in .apk. A null path or any other path leads to the
                // failure notification.
                if (path != null && path.endsWith(".apk"))
                    onSuccess(path);
                else
                    onFailure();
            }
        });
    }


    /**
     * The version must be stored first because all three texts, and later updates, read
     * mVersionName.
     */
    public void show(String versionName) {
        mVersionName = versionName;
        showNotification(LanguageUtil.getString(R.string.fs2_begin_download_version, LanguageUtil.getAppName(), mVersionName)
                , LanguageUtil.getString(R.string.fs_downloading, LanguageUtil.getAppName())
                , LanguageUtil.getString(R.string.fs_version, mVersionName));
    }

    public void updateProgress(String pkg, int precent) {
        // Stores the percent, then rewrites the notification with the standard downloading title
        // and version text.
        progress = precent;
        updateProgress(LanguageUtil.getString(R.string.fs_downloading, LanguageUtil.getAppName())
                , LanguageUtil.getString(R.string.fs_version, mVersionName), precent);
    }

    public void onFailure() {
        // Only an existing builder is rewritten. Without one, the method just clears the version
        // name.
        Object own = map.get(-100);
        if (own != null) {
            // A tap opens MainActivity with this action plus the url and version extras. Request
            // code -100 with FLAG_UPDATE_CURRENT makes a matching earlier pending intent take the
            // new extras.
            Intent intent = new Intent(YouduSDK.getContext(), MainActivity.class);
            intent.setAction("DOWNLOAD_APK_NOTIFICATION");
            intent.putExtra("url", downloadUrl);
            intent.putExtra("name", mVersionName);
            PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), -100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // setProgress(0, 0, false) removes the bar, and auto-cancel lets a tap dismiss the
            // notification.
            if (own instanceof Notification.Builder) {
                ((Notification.Builder) own).setContentIntent(pendingIntent)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(LanguageUtil.getAppNameWithSuffix(LanguageUtil.getString(R.string.failed_to_download)))
                        .setContentText(LanguageUtil.getString(R.string.fs_download_again, mVersionName))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setProgress(0, 0, false);
                manager.notify("FeloProgressNotification", -100, ((Notification.Builder) own).build());
            } else if (own instanceof NotificationCompat.Builder) {
                ((NotificationCompat.Builder) own).setContentIntent(pendingIntent)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(LanguageUtil.getAppNameWithSuffix(LanguageUtil.getString(R.string.failed_to_download)))
                        .setContentText(LanguageUtil.getString(R.string.fs_download_again, mVersionName))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setProgress(0, 0, false);
                manager.notify("FeloProgressNotification", -100, ((NotificationCompat.Builder) own).build());
            }
        }
        // Cleared unconditionally, so download no longer sees a version in progress.
        mVersionName = null;
    }

    public void onSuccess(String filePath) {
        Object own = map.get(-100);
        if (own != null) {
            // A null install intent is treated as a failed download.
            Intent intent = ActivityDispatcher.getInstallIntent(YouduSDK.getContext(), filePath);
            if (intent == null) {
                onFailure();
                return;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), -100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Turns the same notification into an install prompt whose tap opens the installer,
            // removing the bar as the failure path does.
            if (own instanceof Notification.Builder) {
                ((Notification.Builder) own).setContentIntent(pendingIntent)
                        .setContentTitle(LanguageUtil.getAppNameWithSuffix(LanguageUtil.getString(R.string.download_success)))
                        .setContentText(LanguageUtil.getString(R.string.fs_click_to_install, mVersionName))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setProgress(0, 0, false);
                manager.notify("FeloProgressNotification", -100, ((Notification.Builder) own).build());
            } else if (own instanceof NotificationCompat.Builder) {
                ((NotificationCompat.Builder) own).setContentIntent(pendingIntent)
                        .setContentTitle(LanguageUtil.getAppNameWithSuffix(LanguageUtil.getString(R.string.download_success)))
                        .setContentText(LanguageUtil.getString(R.string.fs_click_to_install, mVersionName))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setProgress(0, 0, false);
                manager.notify("FeloProgressNotification", -100, ((NotificationCompat.Builder) own).build());
            }

            // One second later, on the main executor, the installer starts from the application
            // context, which needs FLAG_ACTIVITY_NEW_TASK. The notification is then removed.
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    YouduSDK.getContext().startActivity(intent);
                    manager.cancel("FeloProgressNotification", -100);
                }
            }, 1000);
        }

        // Cleared whether or not a notification existed, which ends the in-progress state that
        // download checks.
        mVersionName = null;
    }

    /**
     * Skipped when no builder is stored. Otherwise the stored builder is updated and reposted
     * under the same tag and id.
     */
    private void updateProgress(String title, String content, int precent) {
        Object own = map.get(-100);
        if (own == null)
            return;

        if (own instanceof Notification.Builder) {
            ((Notification.Builder) own).setContentTitle(title)
                    .setContentText(content)
                    .setProgress(100, precent, false);
            manager.notify("FeloProgressNotification", -100, ((Notification.Builder) own).build());
        } else if (own instanceof NotificationCompat.Builder) {
            ((NotificationCompat.Builder) own).setContentTitle(title)
                    .setContentText(content)
                    .setProgress(100, precent, false);
            manager.notify("FeloProgressNotification", -100, ((NotificationCompat.Builder) own).build());
        }
    }

}
