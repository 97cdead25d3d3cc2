/*
 * Asks the server whether a newer client build exists, using two requests. First, an encrypted
 * POST fetches the server's type and version. Those values, plus the installed version code,
 * client type, user type and buin, go in a second POST, and its "rsp" object becomes an
 * UpgradeInfo. Automatic checks are throttled by the last check time kept in UpgradeSQLiteManager,
 * which is saved after each check that yields an UpgradeInfo. The class also posts statistics data
 * on a background executor and hands the outcome to the main executor, downloads APK files, and
 * reads just the server version.
 */
package im.xinda.youdu.sdk.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDRedirectHttp;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

public class UpgradeHttpManager {
    private final DataManager mDataManager;
    private final int STATUS_CODE_LATEST = 1001;

    /**
     * Read once from the account info at construction; later changes to the account's buin are not
     * seen here.
     */
    private int m_buin = 0;

    protected UpgradeHttpManager(DataManager dataManager) {
        mDataManager = dataManager;
        m_buin = mDataManager.getYdAccountInfo().getBuin();
    }

    /**
     * Returns null when the check is throttled, when server info is missing or has an empty type,
     * or when the upgrade request fails or lacks "rsp".
     */
    public UpgradeInfo checkUpgrade(boolean isUserTrigger) {
        long saveTime = mDataManager.getUpgradeSQLiteManager().getLatestSaveUpgradeTime();
        long currentTime = System.currentTimeMillis();

        // automatic checks run at most every two hours, or when the clock is behind the saved time
        if (isUserTrigger || saveTime + 1000 * 60 * 60 * 2 < currentTime || currentTime < saveTime) {
            // Example: with a saved time of 10:00, an automatic call at 11:00 returns null at
            // once, while one at 12:01, past the 7,200,000 ms window, goes ahead.
            ServerInfo serverInfo = getServerInfo();

            if (serverInfo != null && !StringUtils.isEmptyOrNull(serverInfo.type)) {
                // The server version is recorded before the upgrade request, so it is kept even if
                // that request fails.
                mDataManager.getSettingDataManager().setServerVersion(serverInfo.version);

                int cVer = PackageUtils.getVersionCode(YDApiClient.INSTANCE.getContext());
                String userType = Utils.getUserType(YDApiClient.INSTANCE.getContext());

                UpgradeInfo upgradeInfo = getUpgradeInfo(serverInfo, cVer, m_buin, userType);

                // The time is saved even when hasNewVersion is false, so only a failed or empty
                // response lets the next automatic call retry within two hours.
                if(upgradeInfo != null ) {
                    mDataManager.getUpgradeSQLiteManager().saveUpgradeTime();
                }

                return upgradeInfo;
            } else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * A failure, a missing body or a missing "ack" object all give the defaults, an empty type and
     * version 0, which checkUpgrade rejects as no server info.
     */
    private ServerInfo getServerInfo() {
        return YDCipherHttp.post(YDURL.Upgrade.ServerInfo, new YDHttpCallback<ServerInfo>() {
            @Override
            public ServerInfo onSuccess(YDHttpResponse result) {
                ServerInfo serverInfo = new ServerInfo();

                if(result.getJsonResult() != null) {
                    JSONObject ackObj = result.getJsonResult().getJSONObject("ack");
                    if (ackObj != null) {
                        serverInfo.type = ackObj.getString("type");
                        serverInfo.version = ackObj.getIntValue("version");
                    }
                }

                return serverInfo;
            }

            @Override
            public ServerInfo onFailure(YDHttpResponse result) {
                return new ServerInfo();
            }
        });
    }

    private UpgradeInfo getUpgradeInfo(final ServerInfo serverInfo, int cVer, int buin, String userType) {

        // The request body has the shape {"info": {cType, userType, serVer, serType, buin, cVer}}.
        JSONObject info = new JSONObject();

        info.put("cType", YDApiClient.INSTANCE.getContext().getString(R.string.cType));
        info.put("userType", Utils.getUserType(YDApiClient.INSTANCE.getContext()));
        info.put("serVer", serverInfo.version);
        info.put("serType", serverInfo.type);
        info.put("buin", buin);
        info.put("cVer", cVer);

        JSONObject root = new JSONObject();
        root.put("info", info);

        return YDRedirectHttp.post(YDRedirectHttp.Type.Upgrade, YDURL.Upgrade.Info, root.toJSONString(), new YDHttpCallback<UpgradeInfo>() {
            @Override
            public UpgradeInfo onSuccess(YDHttpResponse result) {

                JSONObject response = result.getJsonResult().getJSONObject("rsp");

                if (response != null) {
                    String hisUrl = response.getString("hisUrl");
                    String verStr = response.getString("verStr");
                    boolean hasNewVersion = response.getBooleanValue("hasNewVersion");
                    String descUrl = response.getString("descUrl");
                    String upDesc = response.getString("upDesc");
                    boolean isForce = response.getBooleanValue("isForce");
                    String url = response.getString("url");

                    // A response with hasNewVersion false still yields a non-null UpgradeInfo;
                    // only a missing "rsp" or a failed request gives null.
                    UpgradeInfo upgradeInfo = new UpgradeInfo(hasNewVersion, hisUrl, verStr, isForce, url, descUrl, upDesc);

                    return upgradeInfo;
                }

                return null;
            }

            @Override
            public UpgradeInfo onFailure(YDHttpResponse result) {
                return null;
            }
        });

    }

    /**
     * Runs the post on the global executor and reports true or false to ApiWrapper on the main
     * executor, so this call returns before the upload finishes.
     */
    public void setDataToServer(final String data) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("data", data);

                final Boolean result = YDRedirectHttp.post(YDRedirectHttp.Type.Statis, YDURL.Setting.Check, json.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse result) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse result) {
                        return false;
                    }
                });

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        ApiWrapper.getInstance().setStatisReportResult(result);
                    }
                });

            }
        });
    }

    /**
     * Saves the file under FileUtils.APK_PATH with the given name and passes download progress to
     * the callback.
     */
    public String downloadAPk(String url, String fileName, TaskCallback<Integer> progressCallback) {
        return Utils.downloadFile(url, FileUtils.APK_PATH, fileName, progressCallback);
    }

    public long pullServerVersion() {
        ServerInfo serverInfo = getServerInfo();
        // A failed request gives the default version 0, the same as a null result.
        return serverInfo != null ? serverInfo.version : 0;
    }

    /**
     * The defaults, an empty type and version 0, are what callers see when the server gave no
     * usable answer.
     */
    private class ServerInfo {
        public String type = "";
        public int version = 0;
    }
}
