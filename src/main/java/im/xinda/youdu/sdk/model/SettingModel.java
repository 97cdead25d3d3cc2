/*
 * Implements the account's settings layer. Public getters and setters map onto private helpers
 * that read and write a SettingDataManager and keep in-memory copies of flags that are read often.
 * Slow work is posted to the global executor, and callbacks are handed back on the main executor.
 * Server-driven options arrive as common-config sections; each is stored on its own and announced
 * with a NotificationCenter post so listeners can refresh. Translation state sits in one shared
 * concurrent map, filled from that map first, then local storage, then the network. loginSuccess
 * must run after each login so the cached flags are read again.
 */
package im.xinda.youdu.sdk.model;

import android.content.Context;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.item.CustomAttrsInfo;
import im.xinda.youdu.sdk.item.CustomChatMenuItem;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.TranslateSettingInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.storage.SettingDataManager;
import im.xinda.youdu.sdk.utils.CommonConfigResult;
import im.xinda.youdu.sdk.utils.CommonConfigResult.KeyCommonResult;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingModel extends YDSettingModel {

    private final ModelManager modelMgr;

    /**
     * -1 marks the contact-show preference as not loaded yet. getOrgNamePreference fills it from
     * storage, and getCommonConfigs sets it back to -1 whenever a new contactShow section arrives,
     * which forces a reload on the next read.
     */
    private int orgNamePreference = -1;
    /**
     * Each preference below pairs a cached value with a firstTimeGet flag. While the flag is true,
     * the getter reads storage once and clears the flag. loginSuccess sets the flags back to true,
     * so the first read after a login goes to storage again.
     */
    private boolean showContentPreferred;
    private boolean firstTimeGetShowContent = true;
    private boolean soundPreferred;
    private boolean firstTimeGetSoundPreference = true;
    private boolean vibrationPreferred;
    private boolean firstTimeGetVibrationPreference = true;
    private boolean silentModePreferred;
    private boolean firstTimeGetSilentMode = true;
    private boolean imageDownloadPreferred;
    private boolean firstTimeGetImageDownloadPreference = true;
    private boolean firstTimeGetLoginRemind = true;
    /**
     * Until the server answers, the login-remind value stays true. The message-remind value stays
     * false until updateMsgRemindPreference or setMsgRemindPreferenceLocal changes it.
     */
    private boolean loginRemindPreference = true;
    private boolean msgRemindPreference = false;
    /**
     * Lazily loaded copy of the stored position config. getCommonConfigs nulls it when a
     * positionModify section arrives, so getUserPositionModifyConfig reloads it.
     */
    private CommonConfig positionCfg;
    /**
     * Cached taboo-word filter, holding the interception mode and the word list. It is null until
     * getTabooWords builds it, after fetchTabooWords stores new data, and whenever the filter is
     * switched off.
     */
    private Pair<Integer, Vector<String>> tabooWords;
    /**
     * Cached custom chat menu. It is null until getCustomChatMenuItems builds it; fetchChatMenu
     * and clearCustomMenu set it back to null to force a rebuild.
     */
    private List<IChatMenuItem> customChatMenuItems;
    /**
     * Holds the global "AutoTranslate" flag, the "SourceLanguageCode", "TargetLanguageCode",
     * "OnlyTranslation" and "translatorCode" entries, and per-session keys built by
     * getTranslationCfgKeyBySession and getHasGetTranslationCfgKeyBySession. It is shared between
     * the caller's thread and global-executor tasks, which is why a concurrent map is used.
     */
    final private ConcurrentHashMap translationSetting = new ConcurrentHashMap();
    /**
     * Common-config key for the account-wide translation setting. It is built once from the
     * account gid, so for gid 42 it reads "translate_global:42".
     */
    private final String translateGlobalKey;

    protected SettingModel(ModelManager mgr) {
        this.modelMgr = mgr;
        this.translateGlobalKey = String.format("translate_global:%d", modelMgr.getYdAccountInfo().getGid());
    }

    @Override
    public boolean isEarphoneMode() {
        return getSpeakPreference();
    }

    @Override
    public void setEarphoneMode(boolean en) {
        setSpeakerPreference(en);
    }

    @Override
    public boolean isAutoDownloadImage() {
        return getImageDownloadPreference();
    }

    @Override
    public void setDownloadImageMode(boolean en) {
        setImageDownloadPreference(en);
    }

    @Override
    public void getLoginRemindPreference(final TaskCallback<Boolean> callback) {

        // A value that is already cached goes straight to the callback on the caller's thread,
        // with no request and no executor hop.
        if (!firstTimeGetLoginRemind) {
            callback.onFinished(loginRemindPreference);
        }
        else {

            TaskManager.getGlobalExecutor().post(new Task() {

                @Override
                public void run() throws Exception {
                    YDCipherHttp.post(YDURL.Multiclient.LOGIN_GET, new YDHttpCallback<Boolean>() {
                        @Override
                        public Boolean onSuccess(YDHttpResponse response) {

                            JSONObject body = response.getJsonResult();
                            // The cache is marked valid only when the body contains "on". If it
                            // does not, firstTimeGetLoginRemind stays true, so the next call asks
                            // the server again while this call still reports the default or
                            // earlier value.
                            if (body.containsKey("on")) {

                                firstTimeGetLoginRemind = false;
                                loginRemindPreference = body.getBooleanValue("on");
                            }
                            return null;
                        }

                        @Override
                        public Boolean onFailure(YDHttpResponse response) {

                            return null;
                        }
                    });
                    // The callback is posted to the main executor after the post call returns. It
                    // carries whatever loginRemindPreference holds at that moment.
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(loginRemindPreference);
                        }
                    });
                }
            });

        }
    }

    @Override
    public void setLoginRemindPreference(final boolean preference) {
        final JSONObject json = new JSONObject();
        json.put("on", preference);
        YDCipherHttp.post(YDURL.Multiclient.LOGIN_SET, json.toJSONString(), new YDHttpCallback<Void>() {

            @Override
            public Void onSuccess(YDHttpResponse response) {

                // After a successful save, the requested value becomes the cached answer, so
                // getLoginRemindPreference no longer needs the server.
                firstTimeGetLoginRemind = false;
                loginRemindPreference = preference;
                NotificationCenter.post("kSetLoginNotification", preference);
                return null;
            }

            @Override
            public Void onFailure(YDHttpResponse response) {

                // On failure the cached value is set to the opposite of the request and that
                // opposite is broadcast, so a UI switch that changed first can flip back.
                // firstTimeGetLoginRemind is left unchanged here.
                loginRemindPreference = !preference;
                NotificationCenter.post("kSetLoginNotification", !preference);
                return null;
            }
        });
    }

    @Override
    public void updateMsgRemindPreference() {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {

                YDCipherHttp.post(YDURL.Multiclient.MSGALWAYS_GET, new YDHttpCallback<Boolean>() {

                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        // The local flag changes only when the response has a JSON body that
                        // contains "on". A missing body, a missing key or a failed request leaves
                        // the stored message-remind value as it was.
                        if (response.getJsonResult() != null) {
                            if (response.getJsonResult().containsKey("on")) {

                                setMsgRemindPreferenceLocal(response.getJsonResult().getBooleanValue("on"));
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {

                        return false;
                    }
                });

            }
        });
    }

    @Override
    public void setMsgRemindPreference(final boolean preference) {

        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {


                final JSONObject json = new JSONObject();
                json.put("on", preference);
                // The remote save runs on the global executor. The local value changes only inside
                // onSuccess.
                boolean res = YDCipherHttp.post(YDURL.Multiclient.MSGALWAYS_SET, json.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        setMsgRemindPreferenceLocal(preference);
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
                // The notification carries res together with msgRemindPreference as it stands now.
                // After a failed save, that is still the previous value, so listeners can restore
                // their display.
                NotificationCenter.post("kMsgRemindNotification", res, msgRemindPreference);
            }
        });
    }

    @Override
    public boolean getMsgRemindPreferenceLocal() {

        return msgRemindPreference;
    }

    @Override
    public void setMsgRemindPreferenceLocal(boolean preference) {

        // Both the server refresh and a successful user change go through here. The field, the
        // stored preference and the kMsgRemindUpdatedNotification broadcast therefore stay in
        // step.
        this.msgRemindPreference = preference;
        modelMgr.getDataManager().getSettingDataManager().setMsgRemindPreference(preference);
        Logger.info("msg remind switch to " + preference + " and current state is " + YDApiClient.INSTANCE.getModelManager().getStateModel().getMyState());
        NotificationCenter.post("kMsgRemindUpdatedNotification", msgRemindPreference);
    }

    @Override
    public boolean haveSound() {
        return getSoundPreference();
    }

    @Override
    public void setSoundMode(boolean mode) {
        setSoundPreference(mode);
    }

    @Override
    public boolean haveVibration() {
        return getVibrationPreference();
    }

    @Override
    public void setVibrationMode(boolean mode) {
        setVibrationPreference(mode);
    }

    @Override
    public boolean isNotificationShowMessageContent() {
        return getShowContentPreference();
    }

    @Override
    public void setNotificationShowMessageMode(boolean mode) {
        setShowContentPreference(mode);
    }

    @Override
    public boolean isGlobalSlient() {
        return isSilentMode();
    }

    @Override
    public boolean getGlobalSlientMode() {
        return getSilentModePreference();
    }

    @Override
    public void setGlobalSlientMode(boolean mode) {
        setSilentModePreference(mode);
    }

    @Override
    public boolean enableFileForward() {

        // Returns true for every account and every config.
        return true;
    }

    @Override
    public int getOrgNameMode() {
        return getOrgNamePreference();
    }

    @Override
    public int getChatFontSizeMode() {
        return getChatFontSizePreference();
    }

    @Override
    public void setChatFontSizeMode(int mode) {
        setChatFontSizePreference(mode);
    }

    @Override
    protected void fetchSettingPreference() {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                // Copies the stored global setting into the individual preferences on the global
                // executor. The cached showContentPreferred and silentModePreferred fields are not
                // touched, so they keep their values until their first-time flags are re-armed.
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                JSONObject data = settingDataMgr.getGlobalSetting();

                if (data != null) {
                    settingDataMgr.setShowContentPreference(data.getBooleanValue("detail"));
                    settingDataMgr.setSilentModePreference(data.getBooleanValue("sleep"));
                    // "ssnList" is parsed as a JSON array of session ids. Only a non-empty list
                    // replaces the stored silent-session list; a missing or empty one leaves it as
                    // it was.
                    List<String> sessionList = JSON.parseArray(data.getString("ssnList"), String.class);
                    if (sessionList != null && !sessionList.isEmpty()) {
                        ArrayList<String> ssnList = new ArrayList<String>(sessionList);
                        setSessionSilentMode(ssnList);
                    }
                }
            }
        });
    }

    @Override
    public boolean isSlientSession(String ssn) {

        return isSessionInSilentMode(ssn);
    }

    @Override
    public void setSlientSession(String ssn, boolean symbol, TaskCallback<Pair<Integer, Boolean>> callback) {

        setSessionSilentMode(ssn, symbol, callback);
    }

    @Override
    public CommonConfig getImageUploadCfg() {

        SettingDataManager settingDataManager = modelMgr.getDataManager().getSettingDataManager();

        return settingDataManager.getImgUploadCfg();
    }

    @Override
    public CommonConfig getFileUploadCfg() {

        SettingDataManager settingDataManager = modelMgr.getDataManager().getSettingDataManager();

        return settingDataManager.getFileUploadCfg();
    }

    @Override
    public CommonConfig getAudioCfg() {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        return settingDataMgr.getAudioUploadCfg();
    }


    @Override
    public void getCommonConfigs() {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                // Reads the stored common config on the global executor and fans each known
                // section out to its own setter. A null config does nothing.
                JSONObject json = settingDataMgr.getCommonCfg();

                if (json != null) {

                    JSONObject imgObj = json.getJSONObject("img");
                    JSONObject fileObj = json.getJSONObject("file");
                    JSONObject audioObj = json.getJSONObject("audio");
                    JSONObject videoObj = json.getJSONObject("video");
                    JSONObject pwdObj = json.getJSONObject("pwdModify");
                    JSONObject infoObj = json.getJSONObject("infoModify");
                    JSONObject countObj = json.getJSONObject("contactShow");
                    JSONObject groupCreateObj = json.getJSONObject("creategroup");
                    JSONObject group2entObj = json.getJSONObject("group2ent");
                    JSONObject emailCfgObj = json.getJSONObject("emailModify");
                    JSONObject mobileCfgObj = json.getJSONObject("mobileModify");
                    JSONObject nameCfgObj = json.getJSONObject("nameModify");
                    JSONObject phoneCfgObj = json.getJSONObject("phoneModify");
                    JSONObject mobileBindCfgObj = json.getJSONObject("mobileBinding");
                    JSONObject sexcfgObj = json.getJSONObject("sexModify");
                    JSONObject rcafileObj = json.getJSONObject("rcafile");
                    JSONObject smsCfg = json.getJSONObject("sms");
                    JSONObject sortCfg = json.getJSONObject("orgSortRule");
                    JSONArray custopattrs = json.getJSONArray("customAttrs");
                    JSONObject positionObj = json.getJSONObject("positionModify");
                    JSONObject receiptMsgObj = json.getJSONObject("receiptMsgModify");
                    JSONObject waterMarkObj = json.getJSONObject("waterMarkShowType");
                    JSONObject locationObj = json.getJSONObject("locationModify");
                    JSONObject audioVideoObj = json.getJSONObject("audiovideoShow");
                    JSONObject fileWatermarkObj = json.getJSONObject("fileWaterMarkModify");
                    JSONObject fileSaveObj = json.getJSONObject("fileSaveModify");
                    JSONObject fileForwardObj = json.getJSONObject("fileForwardModify");
                    JSONObject orgShowObj = json.getJSONObject("orgShowModify");
                    JSONObject revokeTimeObj = json.getJSONObject("revokeMsgTime");
                    JSONObject adminRevokeMsgEnableObj = json.getJSONObject("adminRevokeMsgEnable");
                    JSONObject mobileOrgMultiInfoObj = json.getJSONObject("mobileOrgMultiInfo");
                    // The customAttrs array is stored on every run, even when the section is
                    // absent and the value is null.
                    modelMgr.getDataManager().getSettingDataManager().setCustomAttrsConfig(custopattrs);
                    // One CommonConfig instance is refilled by initCommonCfg before each section's
                    // setter receives it. Missing fields become 0 or null, so no section inherits
                    // values from the one before.
                    CommonConfig cfg = new CommonConfig();

                    if (imgObj != null) {
                        initCommonCfg(cfg, imgObj);
                        settingDataMgr.setImgUploadCfg(cfg);
                    }

                    if (fileObj != null) {
                        initCommonCfg(cfg, fileObj);
                        settingDataMgr.setFileUploadCfg(cfg);
                    }

                    if (audioObj != null) {
                        initCommonCfg(cfg, audioObj);
                        settingDataMgr.setAudioUploadCfg(cfg);
                    }
                    if (videoObj != null) {
                        initCommonCfg(cfg, videoObj);
                        settingDataMgr.setVideoUploadCfg(cfg);
                    }
                    if (pwdObj != null) {
                        initCommonCfg(cfg, pwdObj);
                        settingDataMgr.setModifyPasswordConfig(cfg);
                    }
                    if (infoObj != null) {
                        initCommonCfg(cfg, infoObj);
                        settingDataMgr.setModifyProfileConfig(cfg);
                    }
                    if (groupCreateObj != null) {
                        initCommonCfg(cfg, groupCreateObj);
                        settingDataMgr.setCreateGroupConfig(cfg);
                    }
                    if (group2entObj != null) {
                        initCommonCfg(cfg, group2entObj);
                        settingDataMgr.setGroup2EnterpriseConfig(cfg);
                    }
                    if (emailCfgObj != null) {
                        initCommonCfg(cfg, emailCfgObj);
                        settingDataMgr.setEmailModifyConfig(cfg);
                    }
                    if (nameCfgObj != null) {
                        initCommonCfg(cfg, nameCfgObj);
                        settingDataMgr.setNameModifyConfig(cfg);
                    }
                    if (phoneCfgObj != null) {
                        initCommonCfg(cfg, phoneCfgObj);
                        settingDataMgr.setPhoneModifyConfig(cfg);
                    }
                    if (mobileCfgObj != null) {
                        initCommonCfg(cfg, mobileCfgObj);
                        settingDataMgr.setMobileModifyConfig(cfg);
                    }
                    // Both flags are collected first so that at most one sortAll call happens,
                    // after the contactShow and sortRule sections have both been applied.
                    boolean contactConfigUpdate = false, sortCfgUpdate = false;
                    if (mobileBindCfgObj != null) {
                        initCommonCfg(cfg, mobileBindCfgObj);
                        settingDataMgr.setMobileBindingConfig(cfg);
                        NotificationCenter.post("kMobileBindStateChange");
                    }
                    if (sexcfgObj != null) {
                        initCommonCfg(cfg, sexcfgObj);
                        settingDataMgr.setSexModifyConfig(cfg);
                    }
                    if (rcafileObj != null) {
                        initCommonCfg(cfg, rcafileObj);
                        settingDataMgr.setRcaFileConfig(cfg);
                    }
                    if (smsCfg != null) {
                        initCommonCfg(cfg, smsCfg);
                        settingDataMgr.setSmsSendConfig(cfg);
                    }
                    if (positionObj != null) {
                        initCommonCfg(cfg, positionObj);
                        // The cached position config is dropped before the new one is stored, so
                        // the next getUserPositionModifyConfig reads the fresh value.
                        positionCfg = null;
                        settingDataMgr.setUserPositionConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_SET_ORG_POSITION_PREFERENCE");
                    }
                    if (receiptMsgObj != null) {
                        initCommonCfg(cfg, receiptMsgObj);
                        settingDataMgr.setReceiptMsgConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_RECEIPT_MESSAGE_PREFERENCE");
                    }
                    if (waterMarkObj != null) {
                        initCommonCfg(cfg, waterMarkObj);
                        settingDataMgr.setWaterMarkShowConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_WATER_MARK_PREFERENCE");
                    }
                    if (locationObj != null) {
                        initCommonCfg(cfg, locationObj);
                        settingDataMgr.setLocationConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_LOCATION_PREFERENCE");
                    }
                    if (audioVideoObj != null) {
                        initCommonCfg(cfg, audioVideoObj);
                        settingDataMgr.setAudioVideoShowConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_VOIP_SHOW_PREFERENCE");
                    }
                    if (fileSaveObj != null) {
                        initCommonCfg(cfg, fileSaveObj);
                        settingDataMgr.setFileSaveModifyConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_FILE_SAVE_PREFERENCE");
                    }
                    if (fileWatermarkObj != null) {
                        initCommonCfg(cfg, fileWatermarkObj);
                        settingDataMgr.setFileWaterMarkModifyConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_FILE_WATERMARK_PREFERENCE");
                    }
                    if (fileForwardObj != null) {
                        initCommonCfg(cfg, fileForwardObj);
                        settingDataMgr.setFileForwardModifyConfig(cfg);
                        NotificationCenter.post("NOTIFICATION_FILE_FORWARD_PREFERENCE");
                    }
                    // orgShowModify is stored as raw JSON instead of through initCommonCfg,
                    // because getOrgShowCfgByPos later splits its "value" string.
                    if (orgShowObj != null) {
                        settingDataMgr.setOrgShowModifyConfig(orgShowObj);
                        NotificationCenter.post("NOTIFICATION_ORG_SHOW_PREFERENCE");
                    }
                    if (revokeTimeObj != null) {
                        initCommonCfg(cfg, revokeTimeObj);
                        settingDataMgr.setRevokeTimeConfig(cfg);
                    }
                    if (adminRevokeMsgEnableObj != null) {
                        initCommonCfg(cfg, adminRevokeMsgEnableObj);
                        settingDataMgr.setAdminRevokeEnableConfig(cfg);
                    }
                    if (mobileOrgMultiInfoObj != null) {
                        initCommonCfg(cfg, mobileOrgMultiInfoObj);
                        settingDataMgr.setMobileOrgMultiInfoConfig(cfg);
                    }

                    if (countObj != null) {

                        initCommonCfg(cfg, countObj);
                        // orgNamePreference goes back to the not-loaded sentinel so
                        // getOrgNamePreference rereads the contact-show preference. The setter's
                        // boolean result is kept to decide whether the org tree needs resorting.
                        orgNamePreference = -1;
                        contactConfigUpdate = settingDataMgr.setContactShowConfig(cfg);
                    }

                    if (sortCfg != null) {
                        initCommonCfg(cfg, sortCfg);
                        // A sort rule value of 0 maps to sort state true, and any other value maps
                        // to false. For example, value 1 gives false. The result of setSortState
                        // then replaces the flag, and that decides whether a resort runs.
                        sortCfgUpdate = cfg.getValue() == 0;
                        sortCfgUpdate = settingDataMgr.setSortState(sortCfgUpdate);
                    }
                    if (contactConfigUpdate || sortCfgUpdate) {
                        modelMgr.getOrgModel().sortAll(contactConfigUpdate, sortCfgUpdate);
                    }

                }
            }
        });
    }

    /**
     * Uses fastjson's primitive getters, so a missing "onoff" or "value" becomes 0 and a missing
     * "tip" becomes null.
     */
    private void initCommonCfg(CommonConfig cfg, JSONObject json) {
        cfg.setOnOff(json.getIntValue("onoff"));
        cfg.setTip(json.getString("tip"));
        cfg.setValue(json.getIntValue("value"));
    }

    @Override
    public void onMobileStateChange(final int stateState) {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        settingDataMgr.setMobileBindStatePreference(stateState);
    }

    @Override
    public void getAutoDownloadImgSizeCfg() {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                SettingDataManager settingDataManager = modelMgr.getDataManager().getSettingDataManager();
                JSONObject data = settingDataManager.getAutoDownloadImgSizeCfg();
                if (data != null) {

                    // A missing "oriSize" reads as 0, and that 0 is stored and logged like any
                    // other size.
                    int value = data.getIntValue("oriSize");
                    settingDataManager.setAutoDownloadImgSize(value);
                    Logger.info("autoDownloadImgSize:" + value);
                }
            }
        });
    }

    /**
     * The speaker preference is not cached. Each read goes to storage, and the setter writes on
     * the caller's thread and then broadcasts kSessionSpeakerModeChange.
     */
    private boolean getSpeakPreference() {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        return settingDataMgr.getSpeakerPreference();
    }

    private void setSpeakerPreference(final boolean speakerPreference) {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        settingDataMgr.setSpeakerPreference(speakerPreference);
        NotificationCenter.post("kSessionSpeakerModeChange", speakerPreference);
    }

    private boolean getImageDownloadPreference() {
        // The first call after construction or loginSuccess loads from storage. Later calls return
        // the field, which the async setter below updates.
        if (firstTimeGetImageDownloadPreference) {
            firstTimeGetImageDownloadPreference = false;
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            imageDownloadPreferred = settingDataMgr.getImageDownloadPreference();
        }
        return imageDownloadPreferred;
    }

    private void setImageDownloadPreference(final boolean imagedownloadOption) {

        // The field is assigned inside the posted task, so a read made right after the setter
        // returns can still see the old value until the task runs.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                imageDownloadPreferred = imagedownloadOption;
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                settingDataMgr.setImageDownloadPreference(imagedownloadOption);
            }
        });
    }

    private boolean getSoundPreference() {

        if (firstTimeGetSoundPreference) {
            firstTimeGetSoundPreference = false;
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            soundPreferred = settingDataMgr.getSoundPreference();
        }
        return soundPreferred;
    }

    private void setSoundPreference(final boolean soundPreference) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                soundPreferred = soundPreference;
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                settingDataMgr.setSoundPreference(soundPreference);
            }
        });
    }

    private boolean getVibrationPreference() {

        if (firstTimeGetVibrationPreference) {
            firstTimeGetVibrationPreference = false;
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            vibrationPreferred = settingDataMgr.getVibrationPreference();
        }
        return vibrationPreferred;
    }

    private void setVibrationPreference(final boolean vibrationPreference) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                vibrationPreferred = vibrationPreference;
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                settingDataMgr.setVibrationPreference(vibrationPreference);
            }
        });
    }

    private boolean getShowContentPreference() {

        if (firstTimeGetShowContent) {
            firstTimeGetShowContent = false;
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            showContentPreferred = settingDataMgr.getShowContentPreference();
        }
        return showContentPreferred;
    }

    private void setShowContentPreference(final boolean showContentPreference) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                showContentPreferred = showContentPreference;
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                // The global detail flag is saved before the local preference. Only after it
                // succeeds is the preference stored and every shown notification cancelled, so
                // none stays visible in the old content mode.
                boolean isSuccess = settingDataMgr.setGlobalDetail(showContentPreference);
                if (isSuccess) {
                    settingDataMgr.setShowContentPreference(showContentPreference);

                    NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                    if (impl != null) {

                        impl.cancelAll();
                    }
                }
                else {
                    // On failure the field is reloaded from storage and kGlobalShowContent is
                    // posted with that value, so the UI can return to the stored state.
                    SettingDataManager settingDataMgr1 = modelMgr.getDataManager().getSettingDataManager();
                    showContentPreferred = settingDataMgr1.getShowContentPreference();
                    NotificationCenter.post("kGlobalShowContent", showContentPreferred);
                }
            }
        });
    }

    private boolean getSilentModePreference() {

        if (firstTimeGetSilentMode) {
            firstTimeGetSilentMode = false;
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            silentModePreferred = settingDataMgr.getSilentModePreference();
        }
        return silentModePreferred;
    }

    private void setSilentModePreference(final boolean silentModePreference) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                silentModePreferred = silentModePreference;
                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                // Follows the same pattern as the show-content setter. The field is set
                // optimistically, the global sleep flag is saved, and a failure restores the
                // stored value and posts kGlobalSlient.
                boolean isSuccess = settingDataMgr.setGlobalSleep(silentModePreference);
                if (isSuccess) {
                    silentModePreferred = silentModePreference;
                    SettingDataManager settingDataMgr1 = modelMgr.getDataManager().getSettingDataManager();
                    settingDataMgr1.setSilentModePreference(silentModePreference);
                }
                else {
                    SettingDataManager settingDataMgr1 = modelMgr.getDataManager().getSettingDataManager();
                    silentModePreferred = settingDataMgr1.getSilentModePreference();
                    NotificationCenter.post("kGlobalSlient", silentModePreferred);
                }
            }
        });
    }

    private boolean isSilentMode() {

        // Silence applies only when the preference is on and the current hour falls in 0 to 6.
        // With the preference on, 03:00 gives true and 07:00 or 23:00 gives false; with it off,
        // the result is always false.
        if (!getSilentModePreference()) {
            return false;
        }
        int nowHour = TimeUtils.getCurrentHour();
        if (nowHour >= 0 && nowHour < 7) {
            return true;
        }
        else {
            return false;
        }
    }

    private int getOrgNamePreference() {

        // A stored value of -1 matches the sentinel, so such an account reads storage on every
        // call.
        if (orgNamePreference != -1) {
            return orgNamePreference;
        }
        else {
            SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
            orgNamePreference = settingDataMgr.getContactShowPreference();
            return orgNamePreference;
        }
    }

    /**
     * The font size is read from storage on each call. The setter writes it on the global executor
     * without keeping any cached copy.
     */
    private int getChatFontSizePreference() {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        return settingDataMgr.getChatFontSizePreference();
    }

    private void setChatFontSizePreference(final int preference) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                settingDataMgr.setChatFontSizePreference(preference);
            }
        });
    }

    private boolean isSessionInSilentMode(String ssn) {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        return settingDataMgr.getSessionSilentModePreference(ssn);
    }

    private void setSessionSilentMode(final String ssn, final boolean preference, final TaskCallback<Pair<Integer, Boolean>> callback) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
                // The storage call runs on the global executor and returns a status code, where 0
                // is the success case below.
                final int code = settingDataMgr.setSessionSilentMode(ssn, preference);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {

                        if (callback != null) {
                            // The callback always receives the code and the requested value, even
                            // when the code is not 0, so the caller can tell whether the change
                            // held.
                            callback.onFinished(new Pair<>(code, preference));
                        }
                        // Only on success are the session's shown notifications cancelled and
                        // kSessionSilentModeChange broadcast.
                        if (code == 0) {

                            NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                            if (impl != null) {

                                impl.cancel(ssn);
                            }

                            NotificationCenter.post("kSessionSilentModeChange", ssn, preference);
                        }
                    }
                });

            }
        });
    }

    /**
     * This overload replaces the whole stored silent-session list. It runs on the caller's thread
     * and is used by fetchSettingPreference.
     */
    private void setSessionSilentMode(ArrayList<String> ssnList) {

        SettingDataManager settingDataMgr = modelMgr.getDataManager().getSettingDataManager();
        settingDataMgr.resetSilentModeSessionList(ssnList);
    }

    @Override
    public void setLocale(final Locale locale, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The callback fires with true on the global executor thread, before the language
                // is pushed to storage and before the chat menu is refreshed.
                LanguageUtil.switchLanguageByUser(locale);
                if (callback != null) {
                    callback.onFinished(true);
                }

                modelMgr.getDataManager().getSettingDataManager().pushLanguage(locale);

                // The menu cache is emptied first so that, until fetchChatMenu stores new items,
                // getCustomChatMenuItems rebuilds from whatever is stored.
                modelMgr.getSettingModel().clearCustomMenu();
                modelMgr.getSettingModel().fetchChatMenu();
            }
        });
    }

    @Override
    public CommonConfig getModifyPasswordConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getModifyPasswordConfig();
    }

    @Override
    public CommonConfig getEmailModifyConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getEmailModifyConfig();
    }

    @Override
    public CommonConfig getNameModifyConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getNameModifyConfig();
    }

    @Override
    public CommonConfig getMobileModifyConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getMobileModifyConfig();
    }

    @Override
    public CommonConfig getMobileBindingConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getMobileBindingConfig();
    }

    @Override
    public CommonConfig getPhoneModifyConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getPhoneModifyConfig();
    }

    @Override
    public CommonConfig getSexModifyConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getSexModifyConfig();
    }

    @Override
    public CommonConfig getModifyProfileConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getModifyProfileConfig();
    }

    @Override
    public CommonConfig getCreateGroupConfig() {

        return modelMgr.getDataManager().getSettingDataManager().getCreateGroupConfig();
    }

    @Override
    public CommonConfig getVideoUploadCfg() {

        return modelMgr.getDataManager().getSettingDataManager().getVideoUploadCfg();
    }

    @Override
    public void loginSuccess() {

        // Re-arms every first-time flag so the next reads reload from storage or the server for
        // the new login. orgNamePreference, positionCfg, tabooWords and the translation map are
        // not reset here.
        firstTimeGetLoginRemind = true;
        firstTimeGetImageDownloadPreference = true;
        firstTimeGetShowContent = true;
        firstTimeGetSilentMode = true;
        firstTimeGetSoundPreference = true;
        firstTimeGetVibrationPreference = true;
    }

    @Override
    public CommonConfig getUserPositionModifyConfig() {

        // The first call reads storage, and later calls reuse the copy until getCommonConfigs
        // nulls it.
        if (positionCfg == null)
            positionCfg = modelMgr.getDataManager().getSettingDataManager().getUserPositionConfig();
        return positionCfg;
    }

    @Override
    public boolean isHidePosition() {

        // A missing position config means the position is not hidden.
        positionCfg = getUserPositionModifyConfig();
        return positionCfg != null && positionCfg.isHide();
    }

    @Override
    public boolean getSortState() {

        return modelMgr.getDataManager().getSettingDataManager().getSortState();
    }

    @Override
    public int getAutoDownloadImgSize() {

        return modelMgr.getDataManager().getSettingDataManager().getAutoDownloadImgSize();
    }

    @Override
    public int getMobileBindState() {
        return modelMgr.getDataManager().getSettingDataManager().getMobileBindState();
    }

    @Override
    public boolean getSessionHideIsNotTip() {

        return modelMgr.getDataManager().getSettingDataManager().getSessionHideIsNotTip();

    }

    @Override
    public void setSessionHideIsNotTip() {

        modelMgr.getDataManager().getSettingDataManager().setSessionHideIsNotTip();
    }


    @Override
    public boolean getSessionSlientIsNotTip() {

        return modelMgr.getDataManager().getSettingDataManager().getSessionSlientIsNotTip();

    }

    @Override
    public void setSessionSlientIsNotTip() {

        modelMgr.getDataManager().getSettingDataManager().setSessionSlientIsNotTip();
    }

    @Override
    public boolean isReceiptSession(String sessionId) {

        // Read receipts need the stored server version check to pass, plus either the global
        // receipt config or the per-session flag. A version check may schedule a background
        // version pull.
        return isServerSupport2_6(false) && (isOpenReceiptMsg() || modelMgr.getDataManager().getSettingDataManager().isReceiptSession(sessionId));

    }

    @Override
    public void setReceiptSession(final String sessionId, final boolean value) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                modelMgr.getDataManager().getSettingDataManager().setReceiptSession(sessionId, value);
            }
        });

    }

    @Override
    public List<CustomAttrsInfo> getCustomAttrs() {

        // A new list is built on every call from the stored customAttrs array. Only an "onoff" of
        // exactly 1 counts as enabled, so a missing or other value gives false.
        List<CustomAttrsInfo> list = new ArrayList<>();
        JSONArray json = modelMgr.getDataManager().getSettingDataManager().getCustomAttrsConfig();
        if (json != null) {

            for (int i = 0; i < json.size(); i++) {
                JSONObject obj = json.getJSONObject(i);

                list.add(new CustomAttrsInfo(obj.getString("key"), obj.getString("name"), obj.getIntValue("onoff") == 1));
            }
        }
        return list;
    }

    @Override
    public boolean isServerSupport2_6(boolean isNewestVersion) {
        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        // A version of 0 or less, or an explicit request for the newest version, schedules a
        // background pull that stores the server version. This call still answers from the value
        // read before the pull.
        if (version <= 0 || isNewestVersion) {
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    long version = modelMgr.getDataManager().getUpgradeHttpManager().pullServerVersion();
                    modelMgr.getDataManager().getSettingDataManager().setServerVersion(version);

                }
            });
        }

        // With a stored version of 0, the pull is scheduled and false is returned. Later calls use
        // the pulled value, so 206000 or higher gives true.
        return version >= 206000;
    }

    @Override
    public boolean isServerSupport3_0() {

        // Unlike isServerSupport2_6, this check and the ones after it never pull. They compare
        // only the stored version, which is 0 or less until some pull has stored a value.
        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 300000;
    }

    @Override
    public boolean isServerSupport3_1() {

        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 301000;
    }

    @Override
    public boolean isServerSupport3_2() {

        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 302000;
    }

    @Override
    public boolean isServerSupport3_3() {

        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 303000;
    }

    @Override
    public boolean isServerSupport192_0() {

        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 19200000;
    }

    @Override
    public boolean isServerOver202_7_73() {

        long version = modelMgr.getDataManager().getSettingDataManager().getServerVersion();

        return version >= 20207073;
    }

    @Override
    public boolean isOpenReceiptMsg() {

        CommonConfig receiptMsgConfig = modelMgr.getDataManager().getSettingDataManager().getReceiptMsgConfig();
        // Receipts, audio/video, file watermark, admin revoke and mobile multi-info below are
        // treated as off when their config is missing. Watermark, location and file save are
        // treated as on.
        return receiptMsgConfig != null && receiptMsgConfig.isEnable();
    }

    @Override
    public boolean isOpenWaterMark() {
        CommonConfig waterMarkShowConfig = modelMgr.getDataManager().getSettingDataManager().getWaterMarkShowConfig();
        return waterMarkShowConfig == null || waterMarkShowConfig.isEnable();
    }

    @Override
    public boolean canSendLocationMsg() {
        Context context = YDApiClient.INSTANCE.getContext();
        String pkgName = PackageUtils.getPackageName(context);
        // One specific package name always disables location messages, whatever the server config
        // says.
        if ("me.felo.app".equals(pkgName)) {

            return false;
        }
        else {

            CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getLocationConfig();

            return commonConfig == null || commonConfig.isEnable();
        }
    }

    @Override
    public boolean showAudioVideo() {
        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getVoipShowConfig();
        return commonConfig != null && commonConfig.isEnable();
    }

    @Override
    public boolean showFileWaterMark() {

        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getFileWatermarkModifyConfig();
        return commonConfig != null && commonConfig.isEnable();
    }

    @Override
    public boolean enableFileSave() {
        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getFileSaveModifyConfig();
        return commonConfig == null || commonConfig.isEnable();
    }

    @Override
    public int getRevokeTime() {
        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getRevokeTimeConfig();
        if (commonConfig != null) {
            return commonConfig.getValue();
        }
        // With no stored revoke-time config the value falls back to 120. Otherwise the config's
        // value is returned unchanged.
        return 120;
    }

    @Override
    public boolean enableAdminRevokeMsg() {
        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getAdminRevokeMsgEnable();
        return commonConfig != null && commonConfig.isEnable();
    }

    @Override
    public boolean enableMobileOrgMultiInfo() {
        CommonConfig commonConfig = modelMgr.getDataManager().getSettingDataManager().getMobileOrgMultiInfo();
        return commonConfig != null && commonConfig.isEnable();
    }

    @Override
    public String getOrgShowCfgByPos(OrgShowCfgPos pos) {
        JSONObject orgShowCfg = modelMgr.getDataManager().getSettingDataManager().getOrgShowModifyConfig();
        // The "value" string is comma-separated and indexed by the enum ordinal. For "a,b",
        // ordinal 1 gives "b" and ordinal 2 gives "". Empty or missing values also give "".
        if (orgShowCfg != null && !StringUtils.isEmptyOrNull(orgShowCfg.getString("value"))) {
            String[] values = orgShowCfg.getString("value").split(",");
            if (values.length > pos.ordinal()) {
                return values[pos.ordinal()];
            }
        }
        return "";
    }

    @Override
    public void fetchTabooWords() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                CommonConfigResult commonCfg =
                        modelMgr.getDataManager().getCommonConfigManager().getCommonCfg("sensitiveWordCfg", true);

                JSONObject data = null;
                // Both a fresh answer and an unchanged-version answer are parsed. Any other result
                // code leaves the stored word list alone.
                if (commonCfg.code == KeyCommonResult.HTTP_OK || commonCfg.code == KeyCommonResult.HTTP_VersionNotChange) {

                    data = JSON.parseObject(commonCfg.value);
                }
                if (data != null) {
                    // Dropping the cached pair makes the next getTabooWords rebuild from the data
                    // stored here.
                    tabooWords = null;
                    modelMgr.getDataManager().getSettingDataManager().setTabooWordsConfig(data);
                }
            }
        });
    }

    @Override
    public Pair<Integer, Vector<String>> getTabooWords() {
        if (tabooWords != null) {
            return tabooWords;
        }
        JSONObject data = modelMgr.getDataManager().getSettingDataManager().getTabooWordsConfig();
        if (data != null) {

            boolean onOff = data.getBoolean("onOff");
            // When the filter is off, null is returned and nothing is cached. Every call while it
            // is off therefore reads storage again.
            if (onOff) {

                int mode = data.getInteger("interceptMode");
                Vector<String> vec = new Vector<>();
                JSONArray array = data.getJSONArray("words");
                for (int i = 0; i < array.size(); i++) {
                    vec.add(array.getString(i));
                }
                // The pair holds the stored "interceptMode" and the words in array order. It stays
                // cached until fetchTabooWords stores new data.
                tabooWords = new Pair<>(mode, vec);
                return tabooWords;
            }
        }
        return null;
    }

    @Override
    public boolean isSessionMute(String sessionId, long gid) {
        Pair<Boolean, List<Long>> muteData = getSessionMuteInfo(sessionId, gid);
        // Only the mute flag is used here. The lookup can block on a forced config request, which
        // is why the callback overload runs it on the global executor.
        return muteData.first;
    }

    @Override
    public void isSessionMute(final String sessionId, final long gid, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final boolean mute = isSessionMute(sessionId, gid);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(mute);
                    }
                });

            }
        });
    }

    @Override
    public Pair<Boolean, List<Long>> getSessionMuteInfo(String sessionId, long gid) {

        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
        // An admin, checked with the given gid, is never muted, and no config lookup happens for
        // them.
        if (sessionInfo.isAdmin(gid)) {
            return new Pair(false, null);
        }

        CommonConfigResult commCfgResult =
                modelMgr.getDataManager().getCommonConfigManager().getCommonCfg(String.format("mute:%s", sessionId), true);

        // The mute config is fetched with force. Any code other than a fresh or unchanged answer
        // is logged and treated as not muted.
        if (commCfgResult.code == KeyCommonResult.HTTP_OK || commCfgResult.code == KeyCommonResult.HTTP_VersionNotChange) {


            JSONObject data = JSON.parseObject(commCfgResult.value);
            boolean mute = data.getBooleanValue("mute");
            JSONArray gidsJson = data.getJSONArray("gids");

            if (gidsJson == null) {
                return new Pair<>(mute, null);
            }
            List<Long> gidsl = gidsJson == null ? null : gidsJson.toJavaList(Long.class);

            // The returned gids exempt members, compared against the current account's gid and not
            // the gid argument. With mute on and gids [5,7], an account with gid 7 gets false and
            // one with gid 9 gets true. The list itself is returned as the second value.
            return new Pair<>(mute && !(gidsl != null && gidsl.contains(modelMgr.getAccountInfo().getGid())), gidsJson.toJavaList(Long.class));

        }
        else {

            Logger.error("settingmodel: issessonmute" + JSON.toJSONString(commCfgResult));
            return new Pair<>(false, null);
        }
    }

    @Override
    public void muteSession(final String sessionId, final boolean mute, final List<Long> gids) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                JSONObject requestData = new JSONObject();
                // The payload has the same "mute" and "gids" fields that getSessionMuteInfo reads
                // back under the same "mute:<session>" key.
                requestData.put("mute", mute);
                requestData.put("gids", gids);
                modelMgr.getDataManager().getCommonConfigManager().setCommonCfg(String.format("mute:%s", sessionId), requestData.toJSONString());
            }
        });

    }


    @Override
    public void getSessionMuteInfo(final String sessionId, final TaskCallback<Pair<Boolean, List<Long>>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                // -1 is passed as the gid for the admin check here.
                final Pair<Boolean, List<Long>> info = getSessionMuteInfo(sessionId, -1);
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {

                            callback.onFinished(info);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void fetchChatMenu() {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {


                CommonConfigResult commonCfg =
                        modelMgr.getDataManager().getCommonConfigManager().getCommonCfgSingle("chatMsgMenuCfg", true);

                JSONArray data = null;
                // Unlike the other fetches, only HTTP_OK replaces the stored menu. An
                // unchanged-version answer keeps the stored items and the current cache.
                if (commonCfg.code == KeyCommonResult.HTTP_OK) {

                    data = JSON.parseArray(commonCfg.value);
                }
                if (data != null) {
                    customChatMenuItems = null;
                    modelMgr.getDataManager().getSettingDataManager().setChatMenuItemsConfig(data);
                }
            }
        });

    }

    @Override
    public List<IChatMenuItem> getCustomChatMenuItems() {
        if (customChatMenuItems != null) {
            return customChatMenuItems;
        }
        // The list is assigned before the storage read, so an empty result is cached too, until
        // fetchChatMenu or clearCustomMenu resets it.
        customChatMenuItems = new ArrayList<>();
        JSONArray array = modelMgr.getDataManager().getSettingDataManager().getChatMenuItemsConfig();
        if (array == null) {
            return customChatMenuItems;
        }
        for (int i = 0; i < array.size(); i++) {
            CustomChatMenuItem customChatMenuItem = array.getObject(i, CustomChatMenuItem.class);
            // Entries whose menu name is empty or null are skipped.
            if (!StringUtils.isEmptyOrNull(customChatMenuItem.getMenuName())) {

                customChatMenuItems.add(customChatMenuItem);
            }
        }
        return customChatMenuItems;
    }


    @Override
    public boolean isAutoTranslate() {

        // The global auto-translate flag comes from the map first and is otherwise read from
        // storage once and cached.
        if (translationSetting.containsKey("AutoTranslate")) {
            return (boolean) translationSetting.get("AutoTranslate");
        }

        SettingDataManager dataManager = modelMgr.getDataManager().getSettingDataManager();
        boolean on = dataManager.getShowTranslationPreference();
        translationSetting.put("AutoTranslate", on);
        return on;
    }

    @Override
    public boolean isAutoTranslate(final String sessionId) {

        // Empty ids and file-app sessions never auto-translate.
        if (StringUtils.isEmptyOrNull(sessionId) || SessionInfo.isFileApp(sessionId)) {
            return false;
        }

        String translationCfgKeyBySession = getTranslationCfgKeyBySession(sessionId);

        String hasGetTranslationKeyBySession = getHasGetTranslationCfgKeyBySession(sessionId);
        // The has-get marker records that neither storage nor the server had a session setting.
        // Once it is set, the session follows the global flag without further lookups until the
        // marker is removed.
        if (translationSetting.containsKey(hasGetTranslationKeyBySession)) {

            return isAutoTranslate();
        }

        if (translationSetting.containsKey(translationCfgKeyBySession)) {

            return (boolean) translationSetting.get(translationCfgKeyBySession);
        }

        //get from local
        Pair<Boolean, Boolean> result = doGetSessionCfgFromLocal(sessionId);
        if (result.first) {

            // On a local hit, the cached session value comes from sessionOrGlobal, so a session
            // setting older than the global one yields the global flag. The marker is cleared
            // because a session entry now exists.
            translationSetting.put(translationCfgKeyBySession, sessionOrGlobal(sessionId, result.second));
            translationSetting.remove(hasGetTranslationKeyBySession);

            // A forced server refresh runs in the background. Its return value is unused, and the
            // answer here comes from local data.
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    //get from server
                    doGetSessionCfg(sessionId, true);
                }
            });

            return (boolean) translationSetting.get(translationCfgKeyBySession);
        }

        //get from network
        result = doGetSessionCfg(sessionId, true);
        if (result.first) {

            translationSetting.put(translationCfgKeyBySession, sessionOrGlobal(sessionId, result.second));
            translationSetting.remove(hasGetTranslationKeyBySession);

            return (boolean) translationSetting.get(translationCfgKeyBySession);
        }

        // Neither storage nor the server had a setting, so the marker is set and the global flag
        // is returned.
        translationSetting.put(hasGetTranslationKeyBySession, true);

        return isAutoTranslate();
    }

    private boolean sessionOrGlobal(String sessionId, boolean second) {

        // Both versions are read without forcing a request. The session value wins only when its
        // version is strictly newer; for example, session 5 against global 3 gives the session
        // value, while 3 against 3 gives the global flag.
        CommonConfigResult commonCfgResult = getSessionTranslateResult(sessionId, false);
        CommonConfigResult temp = modelMgr.getDataManager().getCommonConfigManager().getCommonCfg(translateGlobalKey, false);
        if (commonCfgResult.version > temp.version) {

            return second;
        }
        return isAutoTranslate();
    }

    private void setGlobalTranslation() {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {


                // The values are read when the task runs, not when it is posted, so changes made
                // just before still reach the server. They are sent as integers "on", "lang" and
                // "style".
                int on = isAutoTranslate() ? 1 : 0;
                String lang = getTargetLanguageCode();
                int onlyTranslation = showTranslationOnly() ? 1 : 0;

                JSONObject json = new JSONObject();
                json.put("on", on);
                json.put("lang", lang);
                json.put("style", onlyTranslation);

                modelMgr.getDataManager().getCommonConfigManager().setCommonCfgWith(translateGlobalKey, json.toJSONString(), modelMgr.getYdAccountInfo().getGid());
            }
        });
    }

    @Override
    public void setShowTranslation(boolean show, boolean needSynToRemote) {

        modelMgr.getDataManager().getSettingDataManager().setShowTranslationPreference(show);
        // Clearing the whole map drops every cached per-session answer and marker as well as the
        // language codes. After the global flag changes, each session is resolved again against
        // the new global value.
        translationSetting.clear();
        translationSetting.put("AutoTranslate", show);

        if (needSynToRemote) {
            setGlobalTranslation();
        }
    }

    @Override
    public Pair<String, String> getTranslationSetting() {

        // Both codes must be cached to skip storage. Otherwise both are read from the stored
        // translation setting and cached together.
        if (translationSetting.containsKey("SourceLanguageCode") && translationSetting.containsKey("TargetLanguageCode")) {

            return new Pair<>((String) translationSetting.get("SourceLanguageCode"), (String) translationSetting.get("TargetLanguageCode"));
        }

        SettingDataManager dataManager = modelMgr.getDataManager().getSettingDataManager();
        JSONObject transSetting = dataManager.getTranslationSetting();
        Pair<String, String> langs = new Pair<>(transSetting.

                getString("SourceLanguageCode"), transSetting.

                getString("TargetLanguageCode"));

        translationSetting.put("SourceLanguageCode", langs.first);
        translationSetting.put("TargetLanguageCode", langs.second);
        return langs;

    }

    @Override
    public void setTranslationSetting(String sourceLanguageCode, String targetLanguageCode, boolean onlyTranslation, boolean needSynToRemote) {

        // Storage is written first and then the map, so readers of the map never see a value that
        // was not stored. Syncing to the server is optional so that server-driven updates do not
        // echo back.
        modelMgr.getDataManager().getSettingDataManager().setTranslationSetting(sourceLanguageCode, targetLanguageCode, onlyTranslation);

        translationSetting.put("SourceLanguageCode", sourceLanguageCode);
        translationSetting.put("TargetLanguageCode", targetLanguageCode);
        translationSetting.put("OnlyTranslation", onlyTranslation);
        if (needSynToRemote) {

            setGlobalTranslation();
        }
    }

    @Override
    public String getSourceLanguageCode() {

        if (translationSetting.containsKey("SourceLanguageCode")) {

            return (String) translationSetting.get("SourceLanguageCode");
        }
        Pair<String, String> languages = getTranslationSetting();
        return languages.first;
    }

    @Override
    public String getTargetLanguageCode() {

        if (translationSetting.containsKey("TargetLanguageCode")) {
            return (String) translationSetting.get("TargetLanguageCode");
        }

        Pair<String, String> languages = getTranslationSetting();
        return languages.second;
    }

    @Override
    public boolean showTranslationOnly() {

        if (translationSetting.containsKey("OnlyTranslation")) {

            return (boolean) translationSetting.get("OnlyTranslation");
        }
        // A miss here reads storage on every call and does not cache the stored "OnlyTranslation"
        // value.
        JSONObject languages = modelMgr.getDataManager().getSettingDataManager().getTranslationSetting();
        return languages.getBooleanValue("OnlyTranslation");
    }

    @Override
    public void setTranslationDisplayEffect(final boolean onlyTranslation) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                // Keeps the current source and target codes, changes only the display style, and
                // syncs the result to the server.
                setTranslationSetting(getSourceLanguageCode(), getTargetLanguageCode(), onlyTranslation, true);
            }
        });
    }

    @Override
    public void refreshGlobalTranslationCfg() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                doGetGlobalTranslateSetting();
            }
        });
    }

    @Override
    public void isSessionTranslationOn(final String sessionId, final TaskCallback<Boolean> callback) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                // The forced lookup's on value is passed to sessionOrGlobal even when the lookup
                // failed, in which case it is false. The version comparison then decides between
                // it and the global flag.
                Pair<Boolean, Boolean> result = doGetSessionCfg(sessionId, true);
                final Boolean finalOn = sessionOrGlobal(sessionId, result.second);

                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {

                            callback.onFinished(finalOn);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setSessionTranslation(final String sessionId, final boolean on) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                JSONObject json = new JSONObject();
                json.put("on", on ? 1 : 0);

                String key = getTranslationCfgKeyBySession(sessionId);
                // The session value is saved with the account gid and session id. The map and the
                // notification are updated only when the save reports success.
                boolean res = modelMgr.getDataManager().getCommonConfigManager().setCommonCfg(key, json.toJSONString(), modelMgr.getYdAccountInfo().getGid(), sessionId);

                if (res) {

                    translationSetting.put(key, on);
                    translationSetting.remove(getHasGetTranslationCfgKeyBySession(sessionId));

                    // Resolves the session again now that its cached entry and marker have
                    // changed, so the map holds the value that sessionOrGlobal picks.
                    isAutoTranslate(sessionId);

                    NotificationCenter.post("SESSION_AUTO_TRANSLATE", sessionId, on);
                }
            }
        });

    }

    @Override
    public List<Pair<Integer, String>> getSupportTranslators() {

        // A fixed list of three translators with codes 0, 1 and 2. The code is what
        // getTranslatorCode and setTranslatorCode store.
        List<Pair<Integer, String>> list = new ArrayList<>();
        list.add(new Pair<>(0, "Tencent Translator"));
        list.add(new Pair<>(1, "Deepl Translator"));
        list.add(new Pair<>(2, "Textar Translator"));

        return list;
    }

    @Override
    public int getTranslatorCode() {

        // A cached code is returned as is. Otherwise storage is read on each call until
        // setTranslatorCode caches a value.
        if (translationSetting.containsKey("translatorCode")) {

            return (int) translationSetting.get("translatorCode");
        }
        return modelMgr.getDataManager().getSettingDataManager().getTranslatorCode();
    }

    @Override
    public void setTranslatorCode(final int code) {

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                // The map entry and storage are both updated inside the posted task, so a read
                // right after the call may still return the previous code.
                translationSetting.put("translatorCode", code);
                modelMgr.getDataManager().getSettingDataManager().setkTranSlatorCode(code);

            }
        });
    }

    @Override
    public void clearCustomMenu() {

        // Empties the current list before dropping the reference, so any caller still holding the
        // returned list sees it empty as well.
        if (customChatMenuItems != null) {

            customChatMenuItems.clear();
        }
        customChatMenuItems = null;
    }

    /**
     * Returns a pair of whether a usable answer arrived and the session's "on" value. A fresh or
     * unchanged-version answer counts, and a missing "on" reads as false.
     */
    private Pair<Boolean, Boolean> doGetSessionCfg(String sessionId, boolean isForce) {


        CommonConfigResult commonCfgResult = getSessionTranslateResult(sessionId, isForce);

        if (commonCfgResult.code == KeyCommonResult.HTTP_OK || commonCfgResult.code == KeyCommonResult.HTTP_VersionNotChange) {

            JSONObject data = JSON.parseObject(commonCfgResult.value);
            boolean on = data.getBooleanValue("on");
            return new Pair<>(true, on);
        }
        return new Pair<>(false, false);
    }


    /**
     * Only a NATIVE_OK code counts here, so this answers purely from locally held config. Any
     * other code reports no result.
     */
    private Pair<Boolean, Boolean> doGetSessionCfgFromLocal(String sessionId) {

        boolean on = false;

        CommonConfigResult commonCfgResult = getSessionTranslateResult(sessionId, false);

        if (commonCfgResult.code == KeyCommonResult.NATIVE_OK) {

            JSONObject data = JSON.parseObject(commonCfgResult.value);
            on = data.getBooleanValue("on");
            return new Pair<>(true, on);
        }

        return new Pair<>(false, false);
    }

    /**
     * The lookup is posted to the global executor and task.get() blocks the calling thread until
     * it finishes and returns its result.
     */
    private CommonConfigResult getSessionTranslateResult(final String sessionId, final boolean isForce) {
        OperationTask<CommonConfigResult> task = new OperationTask<>(new YDCallable<CommonConfigResult>() {
            @Override
            public CommonConfigResult call() throws Exception {
                String key = getTranslationCfgKeyBySession(sessionId);
                return modelMgr.getDataManager().getCommonConfigManager().getCommonCfg(key, isForce);
            }
        });
        TaskManager.getGlobalExecutor().post(task);

        return task.get();
    }

    private String getTranslationCfgKeyBySession(String sessionId) {

        // Per-session keys use getAccountInfo's gid at call time. For gid 42 and session "s1" this
        // gives "translate_session:42:s1", and the marker key is the same with a "has_get_"
        // prefix.
        return String.format("translate_session:%d:%s", modelMgr.getAccountInfo().getGid(), sessionId);
    }

    private String getHasGetTranslationCfgKeyBySession(String sessionId) {

        return String.format("has_get_translate_session:%d:%s", modelMgr.getAccountInfo().getGid(), sessionId);
    }

    private TranslateSettingInfo doGetGlobalTranslateSetting() {

        // Forces a fetch of the global translation config. A fresh or unchanged answer is applied
        // locally without syncing back; any other code returns null and changes nothing.
        CommonConfigResult commonCfgResult = modelMgr.getDataManager().getCommonConfigManager().getCommonCfg(translateGlobalKey, true);
        if (commonCfgResult.code == KeyCommonResult.HTTP_OK || commonCfgResult.code == KeyCommonResult.HTTP_VersionNotChange) {

            JSONObject data = JSON.parseObject(commonCfgResult.value);
            TranslateSettingInfo info = new TranslateSettingInfo(data);

            String messageLanguageCode = info.getLanguageCode();
            // The source is set to "auto" and a missing target language falls back to "en".
            // setShowTranslation then clears the map, so the codes just cached are read from
            // storage again on the next request.
            messageLanguageCode = (messageLanguageCode == null ? "en" : messageLanguageCode);
            setTranslationSetting("auto", messageLanguageCode, info.isOnlyTranslation(), false);
            setShowTranslation(info.isOn(), false);
            return info;
        }
        return null;
    }
}
