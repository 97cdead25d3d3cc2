/*
 * Declares the app-upgrade contract: fetching and storing upgrade info, checking whether a newer
 * version exists, and downloading the app by URL and hash, with results delivered through a
 * TaskCallback.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

public abstract class YDUpgradeModel {

    /**
     * Notification names; the first value is the text FetchUpgradeInfoComplted, without a k
     * prefix, so matching must use that exact string.
     */
    public static final String kFetchUpgradeInfoComplted = "FetchUpgradeInfoComplted";
    public static final String kDownloadApkResult = "kDownloadApkResult";

    protected YDUpgradeModel() {
    }

    public abstract void fetchUpgradeInfo(boolean forceCheck);
    public abstract UpgradeInfo getUpgradeInfo();
    public abstract void saveUpgradeInfo(UpgradeInfo upgradeInfo);
    public abstract boolean isNewVersion();
    public abstract String downloadApp(final String downloadUrl, final String hash, TaskCallback<Pair<String, Integer>> callback);
    public abstract boolean isDownloading(final String downloadUrl);
    public abstract void downloadLatestApp(UpgradeInfo appInfo, boolean showProgressDialog);
}
