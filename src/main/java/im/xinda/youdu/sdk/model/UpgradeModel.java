/*
 * Checks for app upgrades, downloads new APKs and records the upgrade state in SQLite.
 * fetchUpgradeInfo combines the server answer with the stored record and posts a notification,
 * downloadLatestApp decides whether a download should start, and downloadApp runs it as a queued
 * operation while tracking in-progress versions in downloadingApks. isNewVersion compares a cached
 * version code with the installed one to detect the first launch after an update.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.UpgradeImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpgradeModel extends YDUpgradeModel {
    private final ModelManager modelMgr;
    private UpgradeInfo m_upgradeInfo = null;
    /**
     * Maps version name to its running download task. It is synchronized because downloads add and
     * remove entries from different threads.
     */
    private final Map<String, OperationTask> downloadingApks = Collections.synchronizedMap(new HashMap<String, OperationTask>());

    /**
     * Only one callback is held, so progress for any running download goes to whichever caller
     * called downloadApp last.
     */
    private TaskCallback<Pair<String, Integer>> mCallback;


    protected UpgradeModel(ModelManager modelManager) {
        modelMgr = modelManager;
    }

    @Override
    public UpgradeInfo getUpgradeInfo() {
        return this.modelMgr.getDataManager().getUpgradeSQLiteManager().getUpgradeInfo();
    }

    @Override
    public void saveUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.modelMgr.getDataManager().getUpgradeSQLiteManager().saveUpgradeInfo(upgradeInfo);
    }

    @Override
    public void fetchUpgradeInfo(final boolean triggerByUser) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                UpgradeInfo sqLiteUpgradeInfo = modelMgr.getDataManager().getUpgradeSQLiteManager().getUpgradeInfo();
                // Asks the server for a full check when there is no stored record or the user
                // started the check; both flags are always evaluated.
                UpgradeInfo httpUpgradeInfo = modelMgr.getDataManager().getUpgradeHttpManager().checkUpgrade(sqLiteUpgradeInfo == null | triggerByUser);

                if (httpUpgradeInfo != null) {
                    m_upgradeInfo = httpUpgradeInfo;
                    m_upgradeInfo.setIsLocal(false);
                    // If the server reports the version already stored, the local download state
                    // and the last dialog time are carried over so a finished APK is not lost.
                    if (sqLiteUpgradeInfo != null && httpUpgradeInfo.getVersionName().equals(sqLiteUpgradeInfo.getVersionName())) {
                        m_upgradeInfo.setApkPath(sqLiteUpgradeInfo.getApkPath());
                        m_upgradeInfo.setIsDownloaded(sqLiteUpgradeInfo.isDownloaded() ? true : false);
                        m_upgradeInfo.setLastShowDialogTime(sqLiteUpgradeInfo.getLastShowDialogTime());
                    }

                    if (sqLiteUpgradeInfo == null || httpUpgradeInfo.isNeedUpgrade()) {
                        modelMgr.getDataManager().getUpgradeSQLiteManager().saveUpgradeInfo(m_upgradeInfo);
                    }

                } else if (sqLiteUpgradeInfo != null) {
                    m_upgradeInfo = sqLiteUpgradeInfo;
                    m_upgradeInfo.setIsLocal(true);
                }

                if (m_upgradeInfo == null) {
                    return;
                }

                notifyFetchUpgradeInfoCompleted(m_upgradeInfo, httpUpgradeInfo != null);

            }
        });

    }

    private void notifyFetchUpgradeInfoCompleted(final UpgradeInfo upgradeInfo, boolean bHttp) {
        NotificationCenter.post("FetchUpgradeInfoComplted", new Object[]{upgradeInfo, bHttp});
    }

    @Override
    public void downloadLatestApp(final UpgradeInfo upgradeInfo, final boolean autoDownload) {
        if (Utils.isLatestVersion(YDApiClient.INSTANCE.getContext(), upgradeInfo)) {
            return;
        }

        if (upgradeInfo != null && upgradeInfo.isApkDownloaded()) {
            return;
        }
        final String version = upgradeInfo.getVersionName();
        // An automatic download skips a version that is already downloading; a user-started
        // request goes on to the checks below.
        if (downloadingApks.containsKey(version) && autoDownload) {
            return;
        }
        boolean mark = false;
        Set<Map.Entry<String, OperationTask>> downloadingEntries = downloadingApks.entrySet();
        try {
            List<String> deletePaths = new ArrayList<>();
            // Downloads of versions older than the requested one are handed to
            // OperationManager.retrieve and removed after the loop, which avoids changing the map
            // while iterating over it.
            for (Map.Entry<String, OperationTask> entry : downloadingEntries) {
                String tmpVersion = entry.getKey();
                if (Utils.compareVersions(tmpVersion, version) < 0) {
                    OperationManager.retrieve(entry.getValue());
                    deletePaths.add(tmpVersion);
                    continue;
                }

            }
            // A download may start only if nothing was downloading or an older download was just
            // removed. For example, with "3.1" in progress and "3.2" requested, 3.1 is removed and
            // mark becomes true. If "3.2" is already in progress, mark stays false.
            mark = downloadingApks.size() == 0;
            if (deletePaths.size() > 0) {
                mark = true;
            }
            for (String key : deletePaths) {
                downloadingApks.remove(key);
            }
        } catch (NumberFormatException e) {
            Logger.error(e);
        }

        if (!mark) {
            return;
        }

        if (autoDownload) {
            // downloadApp waits for the download to finish, so this call blocks the calling
            // thread.
            AppModel.getModelMgr().getUpgradeModel().downloadApp(upgradeInfo.getUrl(), upgradeInfo.getVersionName(), null);

        } else {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    UpgradeImpl _upgradeImpl = YDApiClient.INSTANCE.getUpgradeImpl();
                    if (_upgradeImpl != null) {
                        _upgradeImpl.onDownloadApk(upgradeInfo.getUrl(), upgradeInfo.getVersionName());
                    }
                }
            });
        }
    }

    @Override
    public boolean isDownloading(String version) {
        return downloadingApks.containsKey(version);
    }

    @Override
    public String downloadApp(final String url, final String versionName, TaskCallback<Pair<String, Integer>> callback) {
        UpgradeInfo sqlUpgradeInfo = modelMgr.getDataManager().getUpgradeSQLiteManager().getUpgradeInfo();
        // The stored record is used only when its version matches the requested version; otherwise
        // the download is not recorded in SQLite.
        final UpgradeInfo upgradeInfo = (sqlUpgradeInfo != null && sqlUpgradeInfo.getVersionName().equals(versionName)) ? sqlUpgradeInfo : null;

        mCallback = callback;

        OperationTask task = new OperationTask<>(new YDCallable<String>() {
            @Override
            public String call() throws Exception {
                if (upgradeInfo != null) {
                    // The stored record is reset before the download starts, so a stale path does
                    // not count as downloaded while the new file is being written.
                    upgradeInfo.setIsDownloaded(false);
                    upgradeInfo.setApkPath("");
                    modelMgr.getDataManager().getUpgradeSQLiteManager().saveUpgradeInfo(upgradeInfo);
                }
                String apkPath = modelMgr.getDataManager().getUpgradeHttpManager().downloadAPk(url, "youdu" + versionName + ".apk", new TaskCallback<Integer>() {
                    @Override
                    public void onFinished(Integer presult) {
                        if (mCallback != null) {
                            mCallback.onFinished(new Pair<>(versionName, presult));
                        }
                    }
                });
                if (upgradeInfo != null) {
                    // An empty or null path from downloadAPk marks the record as not downloaded.
                    // The kDownloadApkResult notification is posted only on success.
                    upgradeInfo.setIsDownloaded(!StringUtils.isEmptyOrNull(apkPath));
                    upgradeInfo.setApkPath(apkPath);
                    modelMgr.getDataManager().getUpgradeSQLiteManager().saveUpgradeInfo(upgradeInfo);
                    m_upgradeInfo = upgradeInfo;

                    if (upgradeInfo.isApkDownloaded()) {
                        NotificationCenter.post("kDownloadApkResult", new Object[]{upgradeInfo});
                    }
                }

                return apkPath;
            }
        });
        // The task is registered before it is posted, so isDownloading and downloadLatestApp see
        // it during the whole download.
        downloadingApks.put(versionName, task);
        OperationManager.post(task);

        // Blocks until the queued download completes and then removes its entry.
        String result = (String) task.get();
        downloadingApks.remove(versionName);
        return result;
    }

    @Override
    public boolean isNewVersion() {
        try {
            String oldver = ACache.get(YDApiClient.INSTANCE.getContext()).getAsString("app:version");
            // A missing stored value counts as 0, so the first run returns true. With "120" stored
            // and version code 125 installed, the method stores "125" and returns true; the next
            // call returns false.
            Integer oldVersionCode = oldver == null ? 0 : Integer.parseInt(oldver);
            int newVersionCode = PackageUtils.getVersionCode(YDApiClient.INSTANCE.getContext());
            if (oldVersionCode < newVersionCode) {
                modelMgr.getSettingModel().isServerSupport2_6(true);
                ACache.get(YDApiClient.INSTANCE.getContext()).put("app:version", "" + newVersionCode);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
