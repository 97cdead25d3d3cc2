/*
 * Implements the login model on top of the ApiWrapper singleton, which most methods forward to
 * directly. It also persists login-side state locally. Server settings go to ACache keys, with a
 * flag in the "LoginSettingInfo" preferences. Service addresses go to "ServerInfo" preferences,
 * and an account snapshot goes to ACache as JSON. Reading server settings first runs a one-time
 * migration from an older cache folder, then either seeds from the configured default server or
 * reads back what saveServerSetting wrote. Push tokens are registered off the main thread with a
 * bounded retry. Logout waits for any active call to be left before the session is torn down.
 */
package im.xinda.youdu.sdk.model;

import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SharedPreferenceManager;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class LoginModel extends YDLoginModel {
    LoginModel() {
    }

    @Override
    public void loginForUser(String user, int buin, String passwd) {
        ApiWrapper.getInstance().loginWithUserName(user, buin, passwd);
    }

    @Override
    public void requestExtraSMSCode() {
        ApiWrapper.getInstance().requestExtraSmsCode();
    }

    @Override
    public void loginForSMSCode(String code) {
        ApiWrapper.getInstance().proceedAccountLoginWithSmsCode(code);
    }

    @Override
    public void fetchEnterpriseInfo(final String mobile) {
        ApiWrapper.getInstance().fetchEnterpriseInfo(mobile);
    }


    @Override
    public void requestLoginSmsCode(final String mobile, int buin) {
        ApiWrapper.getInstance().requestLoginSmsCode(mobile, buin);
    }

    @Override
    public void loginForMobile(final String code) {
        ApiWrapper.getInstance().proceedMobileLoginWithSmsCode(code);
    }

    @Override
    public void loginForMobileWithMultiEnterprise(String smsCode) {
        ApiWrapper.getInstance().verifySmsCode(smsCode);
    }

    @Override
    public void loginForMobileWithAccount(String account, String passwd) {
        ApiWrapper.getInstance().proceedMobileLoginWithAccount(account, passwd);
    }

    /**
     * Reads the mobile number from the last account known to ApiWrapper, not from the cached
     * snapshot that getAccountInfo uses off the main thread.
     */
    @Override
    public String getMoible() {
        return ApiWrapper.getInstance().getLastAccountInfo().GetMobile();
    }

    private AccountInfo _getAccountInfo() {
        return ApiWrapper.getInstance().getLastAccountInfo();
    }

    /**
     * Writes the live account as JSON under "account_info". The lock on AccountInfo.class keeps
     * this write from overlapping a background read in getAccountInfo.
     */
    private void saveAccountInfo() {
        synchronized (AccountInfo.class) {
            JSONObject object = accountInfoToJSONObject(_getAccountInfo());

            ACache.get(YDApiClient.INSTANCE.getContext()).put("account_info", object.toJSONString());
        }

    }

    /**
     * On the main thread the live account is read, and it is also saved so that later background
     * callers see the same values. Off the main thread only the cached JSON is parsed, so
     * background callers get the snapshot from the most recent main-thread call.
     */
    @Override
    protected YDAccountInfo getAccountInfo() {

        if (TaskManager.isMainThread()) {
            saveAccountInfo();
            return new YDAccountInfo(_getAccountInfo());
        } else {
            synchronized (AccountInfo.class) {
                JSONObject object = JSON.parseObject(ACache.get(YDApiClient.INSTANCE.getContext()).getAsString("account_info"));
                return toYDAccountInfo(object);
            }
        }
    }

    /**
     * Maps each server entry to a JSON object with buin, name, addr and port, keeping list order.
     * An empty list gives an empty array.
     */
    @Override
    public JSONArray toJSONArray(ArrayList<ServInfo> servlist) {


        JSONArray array = new JSONArray();

        for (int i = 0; i < servlist.size(); i++) {
            JSONObject object = new JSONObject();
            object.put("buin", servlist.get(i).getBuin());
            object.put("name", servlist.get(i).getName());
            object.put("addr", servlist.get(i).getAddr());
            object.put("port", servlist.get(i).getPort());

            array.add(object);
        }
        return array;
    }

    private YDAccountInfo toYDAccountInfo(JSONObject object) {
        return new YDAccountInfo(object);
    }

    /**
     * The keys written here are the ones the JSONObject-based YDAccountInfo constructor is fed
     * with in getAccountInfo, so renaming one affects both paths.
     */
    private JSONObject accountInfoToJSONObject(AccountInfo data) {
        JSONObject object = new JSONObject();
        object.put("buin", data.GetBuin());
        object.put("gid", data.GetGid());
        object.put("chs", data.GetChsName());
        object.put("email", data.GetEmail());
        object.put("eng", data.GetEngName());
        object.put("mobile", data.GetMobile());
        object.put("org", data.GetOrgId());
        object.put("gender", data.GetGender());
        object.put("user", data.GetUserName());
        object.put("phone", data.GetPhone());
        object.put("serverType", data.GetServerType());
        object.put("serverVersion", data.GetServerVer());
        return object;
    }

    /**
     * Resets to buin 0, no hosts and port -1, which saveServerSetting turns into DNS port 0.
     * Passing false means no QR code image is produced for the cleared setting.
     */
    @Override
    public void clearServerSetting() {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.buin = "0";
        serverInfo.server = "";
        serverInfo.intranet = "";
        serverInfo.port = "-1";
        serverInfo.name = "";
        saveServerSetting(serverInfo, false);
    }

    /**
     * Both buin and port must be decimal strings, because Integer.parseInt throws otherwise. The
     * values are cached as strings under the login_* keys and pushed to the DNS layer. Setting
     * haSetDefaultServer makes getServerSetting read the cache from then on. Example: port "-1" is
     * cached as "-1", sent to the DNS as 0, and written as -1 in the QR JSON.
     */
    @Override
    public void saveServerSetting(ServerInfo info, boolean... autoSaveToPNG) {
        int buin = Integer.parseInt(info.buin);
        String server = info.server;
        String intranetServer = info.intranet;
        int port = Integer.parseInt(info.port);
        String enterprise = info.name;
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        cache.put("login_buin_key", buin + "");
        cache.put("login_set_intranet_server_key", intranetServer);
        cache.put("login_set_server_key", server);
        cache.put("login_set_port_key", port + "");
        cache.put("login_enterprise_key", enterprise);
        ApiWrapper.setCloudDnsAddress(server, intranetServer, port == -1 ? 0 : port);
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "LoginSettingInfo");
        spm.setValue("haSetDefaultServer", true);
        JSONObject object = new JSONObject();
        object.put("buin", buin);
        object.put("org", enterprise);
        object.put("host", server);
        object.put("port", port);
        object.put("intranetHost", intranetServer);
        // The QR code is generated when the flag array is null or empty, or when its first element
        // is true. Only an explicit false skips it. The payload is the setting JSON,
        // Base64-encoded without line wraps, behind a fixed scheme prefix.
        if (autoSaveToPNG != null && autoSaveToPNG.length > 0 && autoSaveToPNG[0]) {
            OtherModel.saveToQrcodeWithLogo("youdu_server://" + new String(Base64.encode(object.toJSONString().getBytes(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        } else if (autoSaveToPNG == null || autoSaveToPNG.length <= 0) {
            OtherModel.saveToQrcodeWithLogo("youdu_server://" + new String(Base64.encode(object.toJSONString().getBytes(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        }

    }

    /**
     * All five addresses go into the "ServerInfo" preferences. Each getter below returns its
     * stored value, or the matching FELO_SERVER default when nothing was stored.
     */
    @Override
    public void setServerAddress(String apiServer, String consoleServer, String openServer, String dnsServer, String feloMeServer) {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        spm.setValue("api", apiServer);
        spm.setValue("console", consoleServer);
        spm.setValue("open", openServer);
        spm.setValue("felo.me", feloMeServer);
        spm.setValue("dns", dnsServer);
    }

    @Override
    public String getApiAddress() {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        return spm.getValue("api", FELO_SERVER.get("api.felo.me"));
    }


    @Override
    public String getDNSAddress() {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        return spm.getValue("dns", FELO_SERVER.get("dns.felo.me"));
    }

    @Override
    public String getConsoleAddress() {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        return spm.getValue("console", FELO_SERVER.get("console.felo.me"));
    }

    @Override
    public String getOpenAddress() {

        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        return spm.getValue("open", FELO_SERVER.get("open.felo.me"));
    }

    @Override
    public String getFeloMeAddress() {

        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "ServerInfo");
        return spm.getValue("felo.me", FELO_SERVER.get("felo.me"));
    }

    /**
     * Non-positive buins are ignored. An existing enterprise setting is left untouched. Otherwise
     * the cloud buin replaces the setting with no hosts and port -1, and no QR code is produced.
     */
    @Override
    public void saveServerSettingForCloud(int buin) {
        if (buin <= 0) {
            return;
        }
        ServerInfo info = getServerSetting(false);
        if (!info.isEnterprise()) {
            info.buin = buin + "";
            info.server = "";
            info.intranet = "";
            info.port = "-1";
            info.name = "";
            saveServerSetting(info, false);
        }
    }

    /**
     * Pushes the stored server setting to the DNS layer. If the port is not numeric, parseInt
     * fails and the DNS is reset to empty hosts and port 0 instead.
     */
    @Override
    public void setServerSettingIfExists(boolean... autoSaveToDisk) {
        ServerInfo info = getInstance().getServerSetting(autoSaveToDisk);
        Logger.info("server setting (" + info.buin + "," + info.server + "," + info.intranet + "," + info.port + ")");
        try {
            ApiWrapper.setCloudDnsAddress(info.server, info.intranet, Integer.parseInt(info.port));
        } catch (Exception e) {
            ApiWrapper.setCloudDnsAddress("", "", 0);
            Logger.error(e.toString());
        }
    }

    @Override
    public void saveLoginType(int type) {
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        cache.put("login_type_key", type + "");
    }

    /**
     * Returns 0 when the UI allows account login only. It also returns 0 when no type was saved or
     * the cached value is not numeric, since the parse exception is caught.
     */
    @Override
    public int getLoginType() {
        if (UIModel.isLoginAccountOnly()) {
            return 0;
        }
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        try {
            return Integer.parseInt(cache.getAsString("login_type_key"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One-time migration guarded by serverSettingCopy. The flag is set before any work, so an
     * exception part-way through is not retried on the next call.
     */
    public void onServerSettingCopy() {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "LoginSettingInfo");
        if (!spm.getValue("serverSettingCopy", false)) {
            spm.setValue("serverSettingCopy", true);
            File oldPath = new File(YDApiClient.INSTANCE.getContext().getFilesDir().getAbsolutePath(), "login_set");
            ServerInfo info = new ServerInfo();
            if (oldPath.isDirectory()) {
                // the old cache stored its values under numeric keys
                ACache oldCache = ACache.get(oldPath, Integer.MAX_VALUE, Integer.MAX_VALUE);
                info.server = oldCache.getAsString("931048182");
                info.port = oldCache.getAsString("686886388");
                info.name = oldCache.getAsString("-1887959017");
                info.buin = oldCache.getAsString("-2039510418");
                info.intranet = "";
                // An enterprise setting found in the old cache wins. The configured default server
                // is only consulted when the old cache is absent or does not hold an enterprise
                // setting.
                if (saveIfIsEnterprise(info)) return;
            }
            ServerInfo serverInfo = null;
            ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
            if (helper != null) {
                serverInfo = helper.getDefaultServer();
            }
            if (serverInfo == null) serverInfo = new ServerInfo();
            // Null fields of the default server become empty strings here, and saveIfIsEnterprise
            // then maps an empty buin to "0" and an empty port to "-1".
            info.buin = serverInfo.buin == null ? "" : serverInfo.buin;
            info.name = serverInfo.name == null ? "" : serverInfo.name;
            info.server = serverInfo.server == null ? "" : serverInfo.server;
            info.port = serverInfo.port == null ? "" : serverInfo.port;
            info.intranet = serverInfo.intranet == null ? "" : serverInfo.intranet;
            saveIfIsEnterprise(info);
        }

    }

    /**
     * Normalises empty buin and port to the "0" and "-1" forms that saveServerSetting can parse.
     * It saves with a QR code only for an enterprise setting and reports whether it saved.
     */
    private boolean saveIfIsEnterprise(ServerInfo info) {
        if ("".equals(info.buin)) info.buin = "0";
        if ("".equals(info.port)) info.port = "-1";
        if (info.intranet == null) info.intranet = "";
        if (info.isEnterprise()) {
            saveServerSetting(info, true);
            return true;
        }
        return false;
    }


    @Override
    public ServerInfo getServerSetting(boolean... autoSaveQrcode) {
        // Runs the migration first, because it may call saveServerSetting and set
        // haSetDefaultServer, which changes the branch taken below.
        onServerSettingCopy();
        ServerInfo info = new ServerInfo();
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "LoginSettingInfo");
        // First use: seeds from the configured default server, using "0" and "-1" for empty buin
        // and port. Saving it sets haSetDefaultServer, so later calls take the cached branch.
        if (!spm.getValue("haSetDefaultServer", false)) {
            ServerInfo serverInfo = null;
            ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
            if (helper != null) {
                serverInfo = helper.getDefaultServer();
            }
            if (serverInfo == null) serverInfo = new ServerInfo();
            String buin = serverInfo.buin == null ? "" : serverInfo.buin;
            String name = serverInfo.name == null ? "" : serverInfo.name;
            String port = serverInfo.port == null ? "" : serverInfo.port;
            String ip = serverInfo.server == null ? "" : serverInfo.server;
            String intranet = serverInfo.intranet == null ? "" : serverInfo.intranet;
            info.buin = !"".equals(buin) ? buin : "0";
            info.name = name;
            info.port = !"".equals(port) ? port : "-1";
            info.server = ip;
            info.intranet = intranet;
            saveServerSetting(info, autoSaveQrcode);
        } else {
            ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
            String setServer = cache.getAsString("login_set_server_key");
            String port = cache.getAsString("login_set_port_key");
            String enterprise = cache.getAsString("login_enterprise_key");
            String buin = cache.getAsString("login_buin_key");
            String intranetServer = cache.getAsString("login_set_intranet_server_key");
            info.buin = buin == null ? "" : buin;
            info.name = enterprise == null ? "" : enterprise;
            // Port "-1" as stored in the cache, or a missing port, is reported as "0" here. The
            // first-use branch, by contrast, returns "-1" as is.
            info.port = !(port == null || "-1".equals(port)) ? port : "0";
            info.server = setServer == null ? "" : setServer;
            info.intranet = intranetServer == null ? "" : intranetServer;
        }
        return info;
    }

    /**
     * Posting to the main executor runs the checks there. The request itself then moves to the
     * global executor, so the blocking HTTP call and sleeps stay off the main thread. Nothing is
     * sent without a token, an app id, a local device id and an authenticated session.
     */
    @Override
    public void setToken(String token, String appId) {
        Logger.info("token is " + token);
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (StringUtils.isEmptyOrNull(token) || StringUtils.isEmptyOrNull(appId)) {
                    Logger.error("token is null or appid is null token: " + token + " appId: " + appId);
                    return;
                }
                final String deviceId = DeviceUtils.getDeviceIdFromLocal(YDApiClient.INSTANCE.getContext());
                if (StringUtils.isEmptyOrNull(deviceId)) {
                    return;
                }
                if (!isAuthed()) {
                    return;
                }

                TaskManager.getGlobalExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        // At most two attempts: the first failure sleeps 2s and tries again, and
                        // the second failure sleeps 2s and then the loop ends, since tryCount
                        // reaches 0.
                        int tryCount = 2;
                        boolean setRes;
                        do {
                            setRes = _setToken(token, deviceId, appId);
                            if (setRes) {
                                Logger.info("set Token success");
                            } else {
                                Logger.info("set Token fail");
                            }
                            if (setRes) {
                                return;
                            }
                            Thread.sleep(2000);
                        } while (--tryCount > 0);
                    }
                });
            }
        });
    }

    /**
     * Sends the token with the device id, package name and app name. For builds that are not
     * publish-and-not-custom, the per-vendor push registration id and secret are added when both
     * are non-empty. The result is what post returns, and its callback yields true on success and
     * false on failure.
     */
    public boolean _setToken(String token, String deviceId, String appId) {
        JSONObject object = new JSONObject();
        object.put("token", token);
        object.put("deviceId", deviceId);
        object.put("appId", appId);
        object.put("packageName", PackageUtils.getPackageName(YDApiClient.INSTANCE.getContext()));
        object.put("appName", LanguageUtil.getAppName());
        if (!Utils.isPublishAndNotCustomType(YDApiClient.INSTANCE.getContext())) {
            ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
            String regAppId = null;
            String regAppSecret = null;
            if (helper != null) {
                if ("android_huawei".equals(appId)) {
                    regAppId = helper.getHuaweiPushConfig().getAppId();
                    regAppSecret = helper.getHuaweiPushConfig().getAppSecret();
                } else if ("android_xiaomi".equals(appId)) {
                    regAppId = helper.getXiaomiPushConfig().getAppId();
                    regAppSecret = helper.getXiaomiPushConfig().getAppSecret();
                } else if ("android_meizu".equals(appId)) {
                    regAppId = helper.getMeizuPushConfig().getAppId();
                    regAppSecret = helper.getMeizuPushConfig().getAppSecret();
                } else if ("android_oppo".equalsIgnoreCase(appId)) {
                    regAppId = helper.getOppoPushConfig().getAppId();
                    regAppSecret = helper.getOppoPushConfig().getAppSecret();
                }
            }
            if (!(StringUtils.isEmptyOrNull(regAppId) || StringUtils.isEmptyOrNull(regAppSecret))) {
                object.put("regAppId", regAppId);
                object.put("regAppSecret", regAppSecret);
            }
        }

        return YDCipherHttp.post(YDURL.Token.Set, object.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse resp) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse resp) {
                return false;

            }
        });
    }

    /**
     * Local image and data caches are cleared first. The ApiWrapper logout runs only inside the
     * leave callback, so the session ends after any active call is forcibly left, whether or not
     * leaving reported success.
     */
    @Override
    public void logout() {

        ImageLoader.getInstance().clearAll();
        Logger.info("user logout");
        AppModel.getModelMgr().getDataManager().clearACache();
        AppModel.getModelMgr().getAgoraModel().leaveForce(new TaskCallback<Boolean>() {
            @Override
            public void onFinished(Boolean success) {
                // The "conversation ended" toast is shown only when leaving reported success.
                if (success) {
                    Toast.makeText(YDApiClient.INSTANCE.getContext(), LanguageUtil.getString(R.string.conversation_end), Toast.LENGTH_LONG).show();
                }
                ApiWrapper.getInstance().logout();
            }
        });

    }

    @Override
    public void disconnectAndStopRelogin() {
        ApiWrapper.getInstance().disconnectAndStopRelogin();
    }

    @Override
    public void fetchServerInfo(String enterpriseName) {
        ApiWrapper.getInstance().fetchServerInfo(enterpriseName);
    }

    @Override
    public void resetLastAccount(boolean b) {
        ApiWrapper.getInstance().resetLastAccount(b);
    }

    @Override
    public String getHttpToken() {
        return ApiWrapper.getInstance().getHttpToken();
    }

    @Override
    public void reverseLogin(String key, int Buin) {
        ApiWrapper.getInstance().reverseLogin(key, Buin);
    }

    /**
     * Returns null when no invite key has been stored in the "LoginSettingInfo" preferences.
     */
    @Override
    public String getLastInviteKey() {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "LoginSettingInfo");
        return spm.getValue("last_invite_key", null);
    }

    @Override
    public void setLastInviteKey(String key) {
        SharedPreferenceManager spm = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "LoginSettingInfo");
        spm.setValue("last_invite_key", key);
    }
}
