/*
 * Reads and writes per-account settings. prefs() opens one SharedPreferences file, named from the
 * account's buin and gid, on first use and keeps it for the life of this instance; every getter
 * and setter works on that file. Sets and configs are stored as JSON strings: sets as arrays and
 * CommonConfig as {onoff, value, tip}. The push-mode methods send the complete {detail, sleep,
 * ssnList} to the server, and only the muted-session list is saved locally, after the server
 * accepts it. The other HTTP methods return the server's JSON, or null, without storing it.
 */
package im.xinda.youdu.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The settings store behind SettingModel: local preferences of the logged-in account
 * (SharedPreferences "setting_<buin>_<gid>"), the enterprise configs received from the server
 * (stored as JSON), and the push-mode settings synced with /v3/api/jgpush/pushmode/*.android.
 */
public class SettingDataManager {

    /**
     * Preference keys. Renaming one leaves the value already saved under the old key unread.
     */
    private static final String kShowContent = "kShowContentPreference";
    private static final String kSilentMode = "kSilentModePreference";
    /**
     * Holds a JSON array of session ids, not a SharedPreferences string set.
     */
    private static final String kSilentSessions = "kSilentModeSessionList";
    private static final String kSound = "kSoundPreference";
    private static final String kVibration = "kVibrationPreference";
    private static final String kSpeaker = "kSpeakerPreference";
    private static final String kImageDownload = "kImageDownloadPreference";
    private static final String kChatFontSize = "kChatFontSizePreference";
    private static final String kMsgRemind = "kMsgRemindPreference";
    private static final String kMobileBindState = "kMobileBindState";
    private static final String kAutoDownloadImgSize = "kAutoDownloadImgSize";
    private static final String kSortState = "kSortState";
    private static final String kSessionHideNotTip = "kSessionHideIsNotTip";
    private static final String kSessionSilentNotTip = "kSessionSlientIsNotTip";
    /**
     * Also a JSON array of session ids, read and written through getStringSet and putStringSet.
     */
    private static final String kReceiptSessions = "kReceiptSessions";
    /**
     * Written with putLong, so it must be read with getLong; getInt on this key would throw
     * ClassCastException.
     */
    private static final String kServerVersion = "kServerVersion";
    private static final String kCustomAttrs = "kCustomAttrsConfig";
    private static final String kTabooWords = "kTabooWordsConfig";
    private static final String kChatMenuItems = "kChatMenuItemsConfig";
    private static final String kOrgShowModify = "kOrgShowModifyConfig";
    private static final String kShowTranslation = "kShowTranslationPreference";
    private static final String kTranslationSetting = "kTranslationSetting";
    private static final String kTranslatorCode = "kTranSlatorCode";

    // enterprise configs (CommonConfig as {onoff, value, tip})
    private static final String kImgUpload = "cfg_img";
    private static final String kFileUpload = "cfg_file";
    private static final String kAudioUpload = "cfg_audio";
    private static final String kVideoUpload = "cfg_video";
    private static final String kModifyPassword = "cfg_pwdModify";
    private static final String kModifyProfile = "cfg_infoModify";
    private static final String kCreateGroup = "cfg_creategroup";
    private static final String kGroup2Enterprise = "cfg_group2ent";
    private static final String kEmailModify = "cfg_emailModify";
    private static final String kNameModify = "cfg_nameModify";
    private static final String kPhoneModify = "cfg_phoneModify";
    private static final String kMobileModify = "cfg_mobileModify";
    private static final String kMobileBinding = "cfg_mobileBinding";
    private static final String kSexModify = "cfg_sexModify";
    private static final String kRcaFile = "cfg_rcafile";
    private static final String kSmsSend = "cfg_sms";
    private static final String kUserPosition = "cfg_positionModify";
    private static final String kReceiptMsg = "cfg_receiptMsgModify";
    private static final String kWaterMarkShow = "cfg_waterMarkShowType";
    private static final String kLocation = "cfg_locationModify";
    private static final String kAudioVideoShow = "cfg_audiovideoShow";
    private static final String kFileSaveModify = "cfg_fileSaveModify";
    private static final String kFileWaterMarkModify = "cfg_fileWaterMarkModify";
    private static final String kFileForwardModify = "cfg_fileForwardModify";
    private static final String kRevokeTime = "cfg_revokeMsgTime";
    private static final String kAdminRevokeEnable = "cfg_adminRevokeMsgEnable";
    private static final String kMobileOrgMultiInfo = "cfg_mobileOrgMultiInfo";
    /**
     * Besides its getter, this config drives getContactShowPreference.
     */
    private static final String kContactShow = "cfg_contactShow";

    private final DataManager mDataManager;
    /**
     * Opened lazily by prefs() and assigned only under that method's lock.
     */
    private SharedPreferences preferences;

    protected SettingDataManager(DataManager dataManager) {
        mDataManager = dataManager;
    }

    /**
     * Synchronized, so two first calls cannot both open and assign the file. The account info must
     * be available on the first call, because its buin and gid are read with no null check.
     */
    private synchronized SharedPreferences prefs() {
        if (preferences == null) {
            YDAccountInfo info = mDataManager.getYdAccountInfo();
            String name = "setting_" + info.getBuin() + "_" + info.getGid();
            preferences = YDApiClient.INSTANCE.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so a following
        // read on this file already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private String getString(String key) {
        return prefs().getString(key, null);
    }

    private void putString(String key, String value) {
        // A null value removes the key, so a later getString returns null, the same as never set.
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    private JSONObject getJSONObject(String key) {
        String value = getString(key);
        // An empty string and an unparsable one both give null; parse errors are logged.
        if (StringUtils.isEmptyOrNull(value)) {
            return null;
        }
        try {
            return JSON.parseObject(value);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    private JSONArray getJSONArray(String key) {
        String value = getString(key);
        if (StringUtils.isEmptyOrNull(value)) {
            return null;
        }
        try {
            return JSON.parseArray(value);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    private Set<String> getStringSet(String key) {
        // Always returns a new mutable set, which callers change and write back with putStringSet.
        // Duplicate entries in the stored array collapse into one.
        Set<String> set = new HashSet<>();
        JSONArray array = getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                set.add(array.getString(i));
            }
        }
        return set;
    }

    private void putStringSet(String key, Set<String> set) {
        // Copied to a list so fastjson writes a JSON array. The order follows HashSet iteration
        // and carries no meaning.
        putString(key, JSON.toJSONString(new ArrayList<>(set)));
    }

    // the caller reuses one CommonConfig for every config, so store a copy of the values
    private void putConfig(String key, CommonConfig cfg) {
        // A null config removes the key, so getConfig returns null again, as if the server had
        // never sent it.
        if (cfg == null) {
            putString(key, null);
            return;
        }
        JSONObject json = new JSONObject();
        // onoff packs three states, and hide wins over enable. Example: hidden and enabled gives
        // -1, enabled only gives 1, neither gives 0. getConfig hands the number back through
        // setOnOff.
        json.put("onoff", cfg.isHide() ? -1 : (cfg.isEnable() ? 1 : 0));
        json.put("value", cfg.getValue());
        json.put("tip", cfg.getTip());
        putString(key, json.toJSONString());
    }

    // null when the server never sent this config
    private CommonConfig getConfig(String key) {
        JSONObject json = getJSONObject(key);
        if (json == null) {
            return null;
        }
        CommonConfig cfg = new CommonConfig();
        // Missing fields read as 0, or as a null tip, so a stored {} gives onoff 0 and value 0.
        cfg.setOnOff(json.getIntValue("onoff"));
        cfg.setValue(json.getIntValue("value"));
        cfg.setTip(json.getString("tip"));
        return cfg;
    }

    private static int errorCodeOf(YDHttpResponse response) {
        // Prefers a non-zero status from the JSON body, then the transport error code. When both
        // are 0 it returns -1, so a failure is never reported as 0, which pushSetting's callers
        // read as success.
        if (response.getJsonResult() != null && response.getJsonStatusCode() != 0) {
            return response.getJsonStatusCode();
        }
        int code = response.getErrorCode();
        return code != 0 ? code : -1;
    }

    //********************************//
    //      push-mode (server) settings   //
    //********************************//

    /**
     * @return {detail, sleep, ssnList} of the server, null on failure
     */
    public JSONObject getGlobalSetting() {
        // The value the callback returns becomes this method's result, here the response body or
        // null.
        return YDCipherHttp.post(YDURL.Setting.Get, new YDHttpCallback<JSONObject>() {
            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                return response.getJsonResult();
            }

            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                Logger.error("get push mode setting failed:" + response.getErrorCode());
                return null;
            }
        });
    }

    // the server keeps the whole push mode, so every change sends all of it
    private int pushSetting(boolean detail, boolean sleep, Set<String> ssnList) {
        JSONObject json = new JSONObject();
        json.put("detail", detail);
        json.put("sleep", sleep);
        // Copied to a list so it serializes as a JSON array.
        json.put("ssnList", new ArrayList<>(ssnList));
        Integer code = YDCipherHttp.post(YDURL.Setting.Set, json.toJSONString(), new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse response) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                return errorCodeOf(response);
            }
        });
        // A null result from post becomes -1, which callers treat as an error.
        return code == null ? -1 : code;
    }

    public boolean setGlobalDetail(boolean detail) {
        // Sends the new detail flag along with the stored sleep flag and muted list. Nothing is
        // saved locally, even on success; the local value is left to setShowContentPreference.
        return pushSetting(detail, getSilentModePreference(), getStringSet(kSilentSessions)) == 0;
    }

    public boolean setGlobalSleep(boolean sleep) {
        // Sends the new sleep flag with the stored detail flag and muted list; as with detail,
        // nothing is stored here.
        return pushSetting(getShowContentPreference(), sleep, getStringSet(kSilentSessions)) == 0;
    }

    /**
     * Mutes or unmutes one session on the server, then locally.
     *
     * @return 0 on success, else the error code
     */
    public int setSessionSilentMode(String sessionId, boolean silent) {
        // Works on a fresh copy, so a failed request leaves the stored list untouched. Example:
        // stored {a}, mute b, sends {a, b}, and {a, b} is saved only when the code is 0.
        Set<String> sessions = getStringSet(kSilentSessions);
        if (silent) {
            sessions.add(sessionId);
        } else {
            sessions.remove(sessionId);
        }
        int code = pushSetting(getShowContentPreference(), getSilentModePreference(), sessions);
        if (code == 0) {
            putStringSet(kSilentSessions, sessions);
        }
        return code;
    }

    public void resetSilentModeSessionList(ArrayList<String> sessionIds) {
        // Replaces the whole local list with the given ids, duplicates removed, with no server
        // request; null clears it.
        putStringSet(kSilentSessions, new HashSet<>(sessionIds == null ? new ArrayList<String>() : sessionIds));
    }

    public boolean getSessionSilentModePreference(String sessionId) {
        // A null id gives false without reading the stored list.
        return sessionId != null && getStringSet(kSilentSessions).contains(sessionId);
    }

    public boolean getShowContentPreference() {
        // Defaults to true, so content is shown until set otherwise.
        return getBoolean(kShowContent, true);
    }

    public void setShowContentPreference(boolean show) {
        putBoolean(kShowContent, show);
    }

    public boolean getSilentModePreference() {
        // Defaults to false.
        return getBoolean(kSilentMode, false);
    }

    public void setSilentModePreference(boolean silent) {
        putBoolean(kSilentMode, silent);
    }

    public void setMsgRemindPreference(boolean remind) {
        putBoolean(kMsgRemind, remind);
    }

    //********************************//
    //        local preferences          //
    //********************************//

    public boolean getSoundPreference() {
        return getBoolean(kSound, true);
    }

    public void setSoundPreference(boolean sound) {
        putBoolean(kSound, sound);
    }

    public boolean getVibrationPreference() {
        return getBoolean(kVibration, true);
    }

    public void setVibrationPreference(boolean vibration) {
        putBoolean(kVibration, vibration);
    }

    // earphone mode for voice messages
    public boolean getSpeakerPreference() {
        return getBoolean(kSpeaker, false);
    }

    public void setSpeakerPreference(boolean earphone) {
        putBoolean(kSpeaker, earphone);
    }

    public boolean getImageDownloadPreference() {
        return getBoolean(kImageDownload, true);
    }

    public void setImageDownloadPreference(boolean download) {
        putBoolean(kImageDownload, download);
    }

    // 0..5, 1 is the standard size
    public int getChatFontSizePreference() {
        return getInt(kChatFontSize, 1);
    }

    public void setChatFontSizePreference(int preference) {
        putInt(kChatFontSize, preference);
    }

    public int getMobileBindState() {
        return getInt(kMobileBindState, 0);
    }

    public void setMobileBindStatePreference(int state) {
        putInt(kMobileBindState, state);
    }

    public boolean getSessionHideIsNotTip() {
        return getBoolean(kSessionHideNotTip, false);
    }

    public void setSessionHideIsNotTip() {
        // One-way: this only sets true, and nothing in this class sets it back.
        putBoolean(kSessionHideNotTip, true);
    }

    public boolean getSessionSlientIsNotTip() {
        return getBoolean(kSessionSilentNotTip, false);
    }

    public void setSessionSlientIsNotTip() {
        // One-way, like setSessionHideIsNotTip.
        putBoolean(kSessionSilentNotTip, true);
    }

    public boolean isReceiptSession(String sessionId) {
        return sessionId != null && getStringSet(kReceiptSessions).contains(sessionId);
    }

    public void setReceiptSession(String sessionId, boolean receipt) {
        // Same read, change and write-back pattern as the muted list, but local only, with no
        // server request.
        Set<String> sessions = getStringSet(kReceiptSessions);
        if (receipt) {
            sessions.add(sessionId);
        } else {
            sessions.remove(sessionId);
        }
        putStringSet(kReceiptSessions, sessions);
    }

    // server version as a number, e.g. 206000 for 2.6.0; 0 when unknown
    public long getServerVersion() {
        return prefs().getLong(kServerVersion, 0L);
    }

    public void setServerVersion(long version) {
        // Zero and negative values are ignored, so an unknown version never overwrites a known
        // one.
        if (version > 0) {
            prefs().edit().putLong(kServerVersion, version).apply();
        }
    }

    public void pushLanguage(final Locale locale) {
        if (locale == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // locale.toString() is converted by LanguageUtil.getLanguageKey before it is sent.
        json.put("language", LanguageUtil.getLanguageKey(locale.toString()));
        // The Boolean result is dropped and a failure is only logged, so the caller cannot tell
        // whether the server took the language.
        YDCipherHttp.post(YDURL.Setting.LanguageSet, json.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                Logger.error("push language failed:" + response.getErrorCode());
                return false;
            }
        });
    }

    //********************************//
    //        translation                //
    //********************************//

    public boolean getShowTranslationPreference() {
        return getBoolean(kShowTranslation, false);
    }

    public void setShowTranslationPreference(boolean show) {
        putBoolean(kShowTranslation, show);
    }

    /**
     * @return {SourceLanguageCode, TargetLanguageCode, OnlyTranslation}, never null
     */
    public JSONObject getTranslationSetting() {
        // Missing fields are filled on the returned object but not saved, so the target default
        // follows what LanguageUtil.getLanguageKey() returns until setTranslationSetting stores a
        // value. Example: stored {} with an empty key gives {auto, en, false}.
        JSONObject json = getJSONObject(kTranslationSetting);
        if (json == null) {
            json = new JSONObject();
        }
        if (StringUtils.isEmptyOrNull(json.getString("SourceLanguageCode"))) {
            json.put("SourceLanguageCode", "auto");
        }
        if (StringUtils.isEmptyOrNull(json.getString("TargetLanguageCode"))) {
            String key = LanguageUtil.getLanguageKey();
            json.put("TargetLanguageCode", StringUtils.isEmptyOrNull(key) ? "en" : key);
        }
        // Checked by presence, so a stored value, true or false, is kept.
        if (!json.containsKey("OnlyTranslation")) {
            json.put("OnlyTranslation", false);
        }
        return json;
    }

    public void setTranslationSetting(String sourceLanguageCode, String targetLanguageCode, boolean onlyTranslation) {
        JSONObject json = new JSONObject();
        json.put("SourceLanguageCode", sourceLanguageCode);
        json.put("TargetLanguageCode", targetLanguageCode);
        json.put("OnlyTranslation", onlyTranslation);
        // Overwrites all three fields. fastjson leaves null values out, so a null code comes back
        // as its default in getTranslationSetting.
        putString(kTranslationSetting, json.toJSONString());
    }

    public int getTranslatorCode() {
        return getInt(kTranslatorCode, 0);
    }

    public void setkTranSlatorCode(int code) {
        putInt(kTranslatorCode, code);
    }

    //********************************//
    //      enterprise configs           //
    //********************************//

    /**
     * @return the enterprise common config (img, file, pwdModify, contactShow, ...), null on failure
     */
    public JSONObject getCommonCfg() {
        return YDCipherHttp.post(YDURL.Setting.CommonConfig, new YDHttpCallback<JSONObject>() {
            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                JSONObject json = response.getJsonResult();
                // Unwraps the nested cfg object when there is one, and otherwise returns the body
                // itself.
                if (json != null && json.getJSONObject("cfg") != null) {
                    return json.getJSONObject("cfg");
                }
                return json;
            }

            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                Logger.error("get common config failed:" + response.getErrorCode());
                return null;
            }
        });
    }

    /**
     * @return {oriSize} from the server, null on failure
     */
    public JSONObject getAutoDownloadImgSizeCfg() {
        return YDCipherHttp.post(YDURL.Setting.IMG_AUTO_DOWNLOAD_SIZE, new YDHttpCallback<JSONObject>() {
            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                return response.getJsonResult();
            }

            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                // Returns null without logging, unlike getGlobalSetting and getCommonCfg.
                return null;
            }
        });
    }

    public int getAutoDownloadImgSize() {
        return getInt(kAutoDownloadImgSize, 0);
    }

    public void setAutoDownloadImgSize(int size) {
        putInt(kAutoDownloadImgSize, size);
    }

    // 1 Chinese name, 2 English name (see SettingModel.getOrgNameMode)
    public int getContactShowPreference() {
        CommonConfig cfg = getConfig(kContactShow);
        // No config, or a value of 0 or below, gives 1. Example: value 2 gives 2; value 0 gives 1.
        return cfg == null || cfg.getValue() <= 0 ? 1 : cfg.getValue();
    }

    /**
     * @return true when the display rule changed
     */
    public boolean setContactShowConfig(CommonConfig cfg) {
        // Compares the effective values before and after. Example: a config with value 0 replacing
        // a missing one reports no change, since both read as 1.
        int old = getContactShowPreference();
        putConfig(kContactShow, cfg);
        return old != getContactShowPreference();
    }

    // true: contacts are sorted by online state
    public boolean getSortState() {
        return getBoolean(kSortState, false);
    }

    /**
     * @return true when the rule changed
     */
    public boolean setSortState(boolean sortByState) {
        // Computed before the write, and the value is written even when unchanged.
        boolean changed = getSortState() != sortByState;
        putBoolean(kSortState, sortByState);
        return changed;
    }

    public JSONArray getCustomAttrsConfig() {
        return getJSONArray(kCustomAttrs);
    }

    public void setCustomAttrsConfig(JSONArray customAttrs) {
        // A null array removes the stored one, and getCustomAttrsConfig then returns null.
        putString(kCustomAttrs, customAttrs == null ? null : customAttrs.toJSONString());
    }

    public JSONObject getTabooWordsConfig() {
        return getJSONObject(kTabooWords);
    }

    public void setTabooWordsConfig(JSONObject data) {
        // A null object removes the key, so the getter returns null.
        putString(kTabooWords, data == null ? null : data.toJSONString());
    }

    public JSONArray getChatMenuItemsConfig() {
        return getJSONArray(kChatMenuItems);
    }

    public void setChatMenuItemsConfig(JSONArray data) {
        putString(kChatMenuItems, data == null ? null : data.toJSONString());
    }

    public JSONObject getOrgShowModifyConfig() {
        return getJSONObject(kOrgShowModify);
    }

    public void setOrgShowModifyConfig(JSONObject data) {
        putString(kOrgShowModify, data == null ? null : data.toJSONString());
    }

    public CommonConfig getImgUploadCfg() {
        return getConfig(kImgUpload);
    }

    public void setImgUploadCfg(CommonConfig cfg) {
        putConfig(kImgUpload, cfg);
    }

    public CommonConfig getFileUploadCfg() {
        return getConfig(kFileUpload);
    }

    public void setFileUploadCfg(CommonConfig cfg) {
        putConfig(kFileUpload, cfg);
    }

    public CommonConfig getAudioUploadCfg() {
        return getConfig(kAudioUpload);
    }

    public void setAudioUploadCfg(CommonConfig cfg) {
        putConfig(kAudioUpload, cfg);
    }

    public CommonConfig getVideoUploadCfg() {
        return getConfig(kVideoUpload);
    }

    public void setVideoUploadCfg(CommonConfig cfg) {
        putConfig(kVideoUpload, cfg);
    }

    public CommonConfig getModifyPasswordConfig() {
        return getConfig(kModifyPassword);
    }

    public void setModifyPasswordConfig(CommonConfig cfg) {
        putConfig(kModifyPassword, cfg);
    }

    public CommonConfig getModifyProfileConfig() {
        return getConfig(kModifyProfile);
    }

    public void setModifyProfileConfig(CommonConfig cfg) {
        putConfig(kModifyProfile, cfg);
    }

    public CommonConfig getCreateGroupConfig() {
        return getConfig(kCreateGroup);
    }

    public void setCreateGroupConfig(CommonConfig cfg) {
        putConfig(kCreateGroup, cfg);
    }

    public void setGroup2EnterpriseConfig(CommonConfig cfg) {
        putConfig(kGroup2Enterprise, cfg);
    }

    public CommonConfig getEmailModifyConfig() {
        return getConfig(kEmailModify);
    }

    public void setEmailModifyConfig(CommonConfig cfg) {
        putConfig(kEmailModify, cfg);
    }

    public CommonConfig getNameModifyConfig() {
        return getConfig(kNameModify);
    }

    public void setNameModifyConfig(CommonConfig cfg) {
        putConfig(kNameModify, cfg);
    }

    // never null: OrgDataSQLiteManager.searchUserInfosForPhone reads isHide() directly
    public CommonConfig getPhoneModifyConfig() {
        CommonConfig cfg = getConfig(kPhoneModify);
        // When the server never sent this config, a new default CommonConfig is returned and
        // nothing is stored.
        return cfg != null ? cfg : new CommonConfig();
    }

    public void setPhoneModifyConfig(CommonConfig cfg) {
        putConfig(kPhoneModify, cfg);
    }

    public CommonConfig getMobileModifyConfig() {
        return getConfig(kMobileModify);
    }

    public void setMobileModifyConfig(CommonConfig cfg) {
        putConfig(kMobileModify, cfg);
    }

    public CommonConfig getMobileBindingConfig() {
        return getConfig(kMobileBinding);
    }

    public void setMobileBindingConfig(CommonConfig cfg) {
        putConfig(kMobileBinding, cfg);
    }

    public CommonConfig getSexModifyConfig() {
        return getConfig(kSexModify);
    }

    public void setSexModifyConfig(CommonConfig cfg) {
        putConfig(kSexModify, cfg);
    }

    public CommonConfig getRcaFileConfig() {
        return getConfig(kRcaFile);
    }

    public void setRcaFileConfig(CommonConfig cfg) {
        putConfig(kRcaFile, cfg);
    }

    public void setSmsSendConfig(CommonConfig cfg) {
        putConfig(kSmsSend, cfg);
    }

    public CommonConfig getUserPositionConfig() {
        return getConfig(kUserPosition);
    }

    public void setUserPositionConfig(CommonConfig cfg) {
        putConfig(kUserPosition, cfg);
    }

    public CommonConfig getReceiptMsgConfig() {
        return getConfig(kReceiptMsg);
    }

    public void setReceiptMsgConfig(CommonConfig cfg) {
        putConfig(kReceiptMsg, cfg);
    }

    public CommonConfig getWaterMarkShowConfig() {
        return getConfig(kWaterMarkShow);
    }

    public void setWaterMarkShowConfig(CommonConfig cfg) {
        putConfig(kWaterMarkShow, cfg);
    }

    public CommonConfig getLocationConfig() {
        return getConfig(kLocation);
    }

    public void setLocationConfig(CommonConfig cfg) {
        putConfig(kLocation, cfg);
    }

    public CommonConfig getVoipShowConfig() {
        // Reads kAudioVideoShow, the key that setAudioVideoShowConfig writes.
        return getConfig(kAudioVideoShow);
    }

    public void setAudioVideoShowConfig(CommonConfig cfg) {
        putConfig(kAudioVideoShow, cfg);
    }

    public CommonConfig getFileSaveModifyConfig() {
        return getConfig(kFileSaveModify);
    }

    public void setFileSaveModifyConfig(CommonConfig cfg) {
        putConfig(kFileSaveModify, cfg);
    }

    public CommonConfig getFileWatermarkModifyConfig() {
        return getConfig(kFileWaterMarkModify);
    }

    public void setFileWaterMarkModifyConfig(CommonConfig cfg) {
        putConfig(kFileWaterMarkModify, cfg);
    }

    public void setFileForwardModifyConfig(CommonConfig cfg) {
        putConfig(kFileForwardModify, cfg);
    }

    public CommonConfig getRevokeTimeConfig() {
        return getConfig(kRevokeTime);
    }

    public void setRevokeTimeConfig(CommonConfig cfg) {
        putConfig(kRevokeTime, cfg);
    }

    public CommonConfig getAdminRevokeMsgEnable() {
        // Read and written under kAdminRevokeEnable, like the other CommonConfig entries.
        return getConfig(kAdminRevokeEnable);
    }

    public void setAdminRevokeEnableConfig(CommonConfig cfg) {
        putConfig(kAdminRevokeEnable, cfg);
    }

    public CommonConfig getMobileOrgMultiInfo() {
        return getConfig(kMobileOrgMultiInfo);
    }

    public void setMobileOrgMultiInfoConfig(CommonConfig cfg) {
        putConfig(kMobileOrgMultiInfo, cfg);
    }
}
