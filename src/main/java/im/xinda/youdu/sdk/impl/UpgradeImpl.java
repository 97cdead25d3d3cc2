/*
 * Upgrade hooks: one starts a check, and one receives an APK url and file name.
 */
package im.xinda.youdu.sdk.impl;

/**
 * App upgrade UI.
 */
public interface UpgradeImpl {

    void checkUpgrade();

    void onDownloadApk(String url, String filename);
}
