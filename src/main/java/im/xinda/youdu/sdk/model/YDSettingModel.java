/*
 * Declares the settings contract of the SDK: string constants used as notification names and
 * preference keys, plus abstract methods that read and write user, session and enterprise
 * settings. The settings cover read receipts, silent and mute rules, auto-translation, sound and
 * vibration, organisation display, file and location permissions, server capability checks and
 * per-feature CommonConfig limits. Several queries come as a pair of calls, one returning a value
 * at once and one delivering it through a TaskCallback. Fetch-style methods such as fetchChatMenu
 * and fetchTabooWords return void and take no callback. All behaviour lives in a subclass.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.item.CustomAttrsInfo;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Abstract with only a package-private constructor, so it can be subclassed only from within
 * im.xinda.youdu.sdk.model.
 */
public abstract class YDSettingModel {

    /**
     * Slots where an organisation line can be shown; passed to getOrgShowCfgByPos to read what is
     * configured for a given slot.
     */
    public enum OrgShowCfgPos {
        OrgTitleRight,//部门右上
        OrgSubTitleLeft,//部门左下
        OrgSubTitleRight//部门右下
    }
    /**
     * These constants are plain string keys, and the value text is the key itself, so changing any
     * value changes what code matching on that text will see.
     */
    public static final String NOTIFICATION_SET_ORG_POSITION_PREFERENCE="NOTIFICATION_SET_ORG_POSITION_PREFERENCE";
    public static final String NOTIFICATION_SET_ORG_SORT_PREFERENCE="NOTIFICATION_SET_ORG_SORT_PREFERENCE";
    public static final String NOTIFICATION_SET_ORGNAME_PREFERENCE="NOTIFICATION_SET_ORGNAME_PREFERENCE";
    public static final String NOTIFICATION_FILE_WATERMARK_PREFERENCE="NOTIFICATION_FILE_WATERMARK_PREFERENCE";
    public static final String NOTIFICATION_WATER_MARK_PREFERENCE="NOTIFICATION_WATER_MARK_PREFERENCE";
    public static final String NOTIFICATION_RECEIPT_MESSAGE_PREFERENCE="NOTIFICATION_RECEIPT_MESSAGE_PREFERENCE";
    public static final String NOTIFICATION_MUTE_CFG_CHANGED = "NOTIFICATION_MUTE_CFG_CHANGED";//禁言设置改变
    public static final String NOTIFICATION_FILE_FORWARD_PREFERENCE="NOTIFICATION_FILE_FORWARD_PREFERENCE";
    public static final String NOTIFICATION_FILE_SAVE_PREFERENCE="NOTIFICATION_FILE_SAVE_PREFERENCE";
    public static final String NOTIFICATION_ORG_SHOW_PREFERENCE="NOTIFICATION_ORG_SHOW_PREFERENCE";//部门偏好设置
    public static final String NOTIFICATION_LOCATION_PREFERENCE="NOTIFICATION_LOCATION_PREFERENCE";
    public static final String NOTIFICATION_VOIP_SHOW_PREFERENCE="NOTIFICATION_VOIP_SHOW_PREFERENCE";
    public static final String kGlobalSlient="kGlobalSlient";//全局静音模式
    public static final String kGlobalSound="kGlobalSound";//全局声音模式
    public static final String kGlobalShowContent="kGlobalShowContent";//全局有消息来源不显示内容
    public static final String kGlobalVibration="kGlobalVibration";//全局震动模式
    public static final String kSetLoginNotification="kSetLoginNotification";//是否开启登陆时消息提醒
    public static final String kMsgRemindNotification="kMsgRemindNotification";//消息通知偏好改变通知
    public static final String kMsgRemindUpdatedNotification="kMsgRemindUpdatedNotification";
    /**
     * Unlike its constant name, the stored key text is sensitiveWordCfg, without a k prefix; code
     * that matches on the text must use that value.
     */
    public static final String kSensitiveWordCfg="sensitiveWordCfg";//敏感词信息
    /**
     * A format pattern, not a usable key by itself: String.format(kMuteSessionCfg, "abc") yields
     * "mute:abc", while using it unformatted leaves a literal %s in the key.
     */
    public static final String kMuteSessionCfg = "mute:%s";//禁言配置，%s为会话id

    public static final String kCustomMenuCfg="chatMsgMenuCfg";//自定义消息菜单配置

    public static final String kMobileBindStateChange = "kMobileBindStateChange";//绑定状态变化

    public static final String kSessionSilentModeChange="kSessionSilentModeChange";
    public static final String kSessionSpeakerModeChange="kSessionSpeakerModeChange";


    //自动翻译相关
    public static final String AUTO_TRANSLATE="AutoTranslate";
    /**
     * Translation keys whose names match the arguments of setTranslationSetting: the source and
     * target codes and the auto and only-translation flags.
     */
    public static final String ONLY_TRANSLATION="OnlyTranslation";
    public static final String SOURCE_LANGUAGE_CODE="SourceLanguageCode";
    public static final String TARGET_LANGUAGE_CODE="TargetLanguageCode";
    public static final String SESSION_AUTO_TRANSLATE="SESSION_AUTO_TRANSLATE";

    /**
     * Package-private, so only classes in this package can call it as super().
     */
    YDSettingModel() {}

    public abstract boolean isOpenReceiptMsg();
    public abstract boolean isReceiptSession(String sessionId);

    //自动翻译
    //查询是否是自动翻译的模式
    public abstract boolean isAutoTranslate();
    /**
     * Overload taking a session id, giving a per-session answer alongside the global
     * isAutoTranslate().
     */
    public abstract boolean isAutoTranslate(String sessionId);
    //设置是否是自动翻译的模式
    public abstract void setShowTranslation(boolean autoTranslate, boolean onlyTranslation);
    //获取原视和目标语言
    public abstract Pair<String,String> getTranslationSetting();
    //设置原语和目标语言
    public abstract void setTranslationSetting(String sourceCode, String targetCode, boolean autoTranslate, boolean onlyTranslation);
    //查询是否只显示translation
    public abstract boolean showTranslationOnly();
    //刷新翻译配置
    public abstract void refreshGlobalTranslationCfg();
    /**
     * The per-session setter returns nothing, and the query on the next line answers only through
     * its callback, so per-session translation state cannot be read synchronously through these
     * two methods.
     */
    abstract public void setSessionTranslation(String sessionId, boolean autoTranslate);
    abstract public void isSessionTranslationOn(String sessionId, TaskCallback<Boolean> callback);


    public abstract String getSourceLanguageCode();
    public abstract String getTargetLanguageCode();

    public abstract void setReceiptSession(final String sessionId, final boolean isReceipt);
    public abstract boolean isNotificationShowMessageContent();
    public abstract void setNotificationShowMessageMode(boolean isNotificationShowMessageContent);
    public abstract boolean getGlobalSlientMode();
    public abstract void setGlobalSlientMode(boolean isSlientMode);
    public abstract boolean getSessionSlientIsNotTip();
    public abstract void setSessionSlientIsNotTip();
    public abstract boolean getSessionHideIsNotTip();
    public abstract void setSessionHideIsNotTip();
    public abstract boolean isSlientSession(String sessionId);
    /**
     * Asynchronous; the callback receives an Integer and Boolean pair rather than a plain success
     * flag.
     */
    public abstract void setSlientSession(String sessionId, boolean isSlient, TaskCallback<Pair<Integer,Boolean>> callback);
    /**
     * Server capability checks; only this one takes an isGrayAllowed flag, which the other checks
     * lack.
     */
    public abstract boolean isServerSupport2_6(boolean isGrayAllowed);
    public abstract boolean isServerSupport3_0();
    public abstract boolean isServerOver202_7_73();
    public abstract int getChatFontSizeMode();
    public abstract void setChatFontSizeMode(int mode);
    public abstract int getTranslatorCode();
    public abstract void setTranslatorCode(int classCode);
    public abstract void setTranslationDisplayEffect(boolean displayChange);
    public abstract List<Pair<Integer, String>> getSupportTranslators();
    public abstract boolean haveSound();
    public abstract void setSoundMode(boolean soundMode);
    public abstract boolean haveVibration();
    public abstract void setVibrationMode(boolean vibrationMode);
    public abstract void getLoginRemindPreference(TaskCallback<Boolean> callback);
    public abstract void setLoginRemindPreference(boolean isRemind);
    public abstract void setMsgRemindPreference(boolean isOpen);
    public abstract void updateMsgRemindPreference();
    public abstract boolean getMsgRemindPreferenceLocal();
    public abstract void setMsgRemindPreferenceLocal(boolean isOpen);
    public abstract boolean isHidePosition();
    public abstract boolean getSortState();
    public abstract int getOrgNameMode();
    public abstract String getOrgShowCfgByPos(OrgShowCfgPos pos);
    public abstract List<CustomAttrsInfo> getCustomAttrs();
    public abstract void getCommonConfigs();
    /**
     * Synchronous form; the next line is the callback form of the same query, and both produce a
     * pair of a Boolean and a list of Long values. isSessionMute below follows the same two-form
     * pattern.
     */
    public abstract Pair<Boolean,List<Long>> getSessionMuteInfo(String sessionId, long uid);
    public abstract void getSessionMuteInfo(String sessionId, TaskCallback<Pair<Boolean,List<Long>>> callback);
    /**
     * Protected, unlike nearly all its siblings, so only subclasses or code in this package can
     * call it.
     */
    protected abstract void fetchSettingPreference();
    public abstract boolean isSessionMute(String sessionId, long uid);
    public abstract void isSessionMute(String sessionId, long uid, TaskCallback<Boolean> callback);

    //是否允许管理员撤回消息
    public abstract boolean enableAdminRevokeMsg();
    //根据企业设置能否转发
    public abstract boolean enableFileForward();
    //根据企业设置能否另存为
    public abstract boolean enableFileSave();
    //是否允许发送位置信息
    public abstract boolean canSendLocationMsg();
    //根据企业设置显示水印
    public abstract boolean showFileWaterMark();
    //是否显示视频
    public abstract boolean showAudioVideo();
    //根据企业判断是否开启水印
    public abstract boolean isOpenWaterMark();
    //获取撤回时间类型
    public abstract int getRevokeTime();
    //获取手机号绑定状态
    public abstract int getMobileBindState();
    /**
     * Takes a session id, a speaking flag and a list of Long values, and has no callback, so this
     * call does not report its outcome to the caller.
     */
    public abstract void muteSession(final String sessionId, final boolean enableSpeaking, final List<Long> enableSpeakingUsers);
    public abstract void getAutoDownloadImgSizeCfg();
    public abstract int getAutoDownloadImgSize();
    public abstract void setDownloadImageMode(boolean isAutoDownload);
    public abstract boolean isAutoDownloadImage();
    public abstract void loginSuccess();
    public abstract boolean isServerSupport3_3();
    public abstract boolean isServerSupport3_2();
    public abstract boolean isServerSupport3_1();
    public abstract boolean isGlobalSlient();
    public abstract void fetchChatMenu();
    public abstract List<IChatMenuItem> getCustomChatMenuItems();
    public abstract void fetchTabooWords();
    /**
     * Returns a pair of an Integer and a Vector of strings; fetchTabooWords just above returns
     * nothing, so this getter is the declared way to read taboo-word data.
     */
    public abstract Pair<Integer,Vector<String>> getTabooWords();
    public abstract void setEarphoneMode(final boolean isEarphoneMode);
    public abstract boolean isEarphoneMode();
    public abstract void clearCustomMenu();
    /**
     * Per-feature getters, one for each profile field, upload kind or feature, all returning the
     * same CommonConfig type.
     */
    public abstract CommonConfig getNameModifyConfig();
    public abstract CommonConfig getSexModifyConfig();
    public abstract CommonConfig getEmailModifyConfig();
    public abstract CommonConfig getPhoneModifyConfig();
    public abstract CommonConfig getMobileModifyConfig();
    public abstract CommonConfig getUserPositionModifyConfig();
    public abstract CommonConfig getModifyProfileConfig();
    public abstract CommonConfig getModifyPasswordConfig();
    public abstract CommonConfig getMobileBindingConfig();
    public abstract CommonConfig getFileUploadCfg();
    public abstract CommonConfig getImageUploadCfg();
    public abstract CommonConfig getVideoUploadCfg();
    public abstract CommonConfig getAudioCfg();
    public abstract CommonConfig getCreateGroupConfig();
    /**
     * The locale change reports its result asynchronously, as a Boolean through the callback.
     */
    public abstract void setLocale(final Locale l, final TaskCallback<Boolean> callback);
    public abstract void onMobileStateChange(final int mobileBindState);
    public abstract boolean isServerSupport192_0();
    public abstract boolean enableMobileOrgMultiInfo();
}
