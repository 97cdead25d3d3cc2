/*
 * Declares the contract of the SDK's collection model, covering an offline password, stickers,
 * shortcut and enterprise apps, sticky and frequent sessions, favourite users, departments and
 * messages, group announcements, app notices and several UI flags. The class holds no state of its
 * own. It publishes int result codes for collecting a message, notification-name strings and
 * string key prefixes, and leaves every behaviour to subclasses. Many queries come in two shapes:
 * a fetch method that hands its result to a TaskCallback, and a getter that returns it directly.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.sdk.item.AnnouncementInfo;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.HelpInfo;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.item.UIDepartmentNode;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class YDCollectionModel {

    /**
     * The collection result codes are distinct ints from 0 to 4. Failure is 0, so an int field
     * left at Java's default value reads as COLLECTION_FAIL.
     */
    public static final int COLLECTION_FAIL = 0;
    public static final int COLLECTION_SUCCESS = 1;//收藏成功
    public static final int COLLECTION_SESSION_NOT_IN_SERVER = 2;//seesion 在服务器没有备份
    public static final int COLLECTION_MESSAGE_NOT_IN_SERVER = 3;//消息且在服务器中没有备份
    public static final int HAVE_COLLECTION = 4;//已经收藏过此消息


    /**
     * Most notification names equal their constant names, but kHasNewApp and newInstalled hold
     * lower-camel values ("hasNewApp", "newInstalled"). Anything comparing raw strings must use
     * the values.
     */
    public static final String kFetchCompanyBanner = "kFetchCompanyBanner";
    public static final String SHORTCUT_CHANGED = "SHORTCUT_CHANGED";
    public static final String kHasNewApp = "hasNewApp";
    public static final String newInstalled = "newInstalled";
    public static final String STICKER_UPDATED = "STICKER_UPDATED";

    /**
     * The stored value is "kWebImpNotification", not the constant's name, so a listener matching
     * on the literal text must use that shorter string.
     */
    public static final String kWebImplMobileBindNotification = "kWebImpNotification";

    public static final String kNotificationHtmlAppUpdated = "kNotificationHtmlAppUpdated";
    public static final String kSaveNewAppNotification = "kSaveNewAppNotification";
    public static final String kNotificationAppInfoListUpdated = "kNotificationAppInfoListUpdated";
    public static final String APP_NOTICES_CHANGES = "APP_NOTICES_CHANGES";

    /**
     * Key prefixes, each ending in a colon, with the notes naming work groups, announcements,
     * announcement modifiers and the app cache.
     */
    public static final String kStickySessionPrefix = "sticky_session:";
    public static final String kShortCutGroupPrefix = "shortcut_group:";
    public static final String kWorkGroupKeyPrefix = "workGroups:";//workGroup 开头
    public static final String kAnnouncementPrefix = "announcement:";//公告
    public static final String kAnnouncementModifiersPrefix = "announcementModifiers:";//公告修改者
    public static final String kEntAppListPrefix = "entAppList:";//应用缓存

    public static final String FETCH_FREQ_USERS = "FETCH_FREQ_USERS";
    public static final String FETCH_FREQ_DEPTS = "FETCH_FREQ_DEPTS";
    public static final String FETCH_FREQ_SESSIONS = "FETCH_FREQ_SESSIONS";
    public static final String ADD_FREQ_USERS_RESULT = "ADD_FREQ_USERS_RESULT";
    public static final String REMOVE_FREQ_USERS_RESULT = "REMOVE_FREQ_USERS_RESULT";

    public static final String ADD_FREQ_DEPTS_RESULT = "ADD_FREQ_DEPTS_RESULT";
    public static final String REMOVE_FREQ_DEPTS_RESULT = "REMOVE_FREQ_DEPTS_RESULT";

    public static final String ADD_FREQ_SESSIONS_RESULT = "ADD_FREQ_SESSIONS_RESULT";
    public static final String REMOVE_FREQ_SESSION_RESULT = "REMOVE_FREQ_SESSION_RESULT";
    public static final String ADD_FREQ_USER_RESULT = "ADD_FREQ_USER_RESULT";
    public static final String ADD_FREQ_DEPT_RESULT = "ADD_FREQ_DEPT_RESULT";
    public static final String ADD_FREQ_SESSION_RESULT = "ADD_FREQ_SESSION_RESULT";
    public static final String ANNOUNCEMENT_UPDATE_NOTIFICATION = "ANNOUNCEMENT_UPDATE_NOTIFICATION";
    public static final String VIEW_PHONE_IDENTIFY_NOTIFICATION = "VIEW_PHONE_IDENTIFY_NOTIFICATION";
    public static final String FETCH_FAV_MSGS = "FETCH_FAV_MSGS";
    public static final String ADD_FAV_MSG_RESULT = "ADD_FAV_MSG_RESULT";
    public static final String REMOVE_FAV_MSG_RESULT = "REMOVE_FAV_MSG_RESULT";


    public static final String kNotificationHideSessionMsgIsShow = "kNotificationHideSessionMsgIsShow";
    public static final String FREQ_DATA_READY = "FREQ_DATA_READY";
    public static final String STICKY_SESSION_UPDATE_NOTIFICATION = "STICKY_SESSION_UPDATE_NOTIFICATION";

    /**
     * Package-private, so no class outside im.xinda.youdu.sdk.model can extend this model. Every
     * implementation has to be declared in this package.
     */
    YDCollectionModel() {}

    abstract public void setOffLinePassword(String psw);

    abstract public void changeSticker(final List<StickerInfo> sticker);

    abstract public String getOfflinePassword();

    abstract public boolean iSamePsw(String psw);

    abstract public void clearOffLinePassword();

    abstract public void addStickerWithAlbum(List<String> albumKeys);

    abstract public void addStickerWithFileId(final String key);

    abstract public List<Integer> getStickerLastPositions();

    abstract public boolean saveStickerLastPositions(List<Integer> delete);

    abstract public List<StickerInfo> getStickerInfos();

    /**
     * Returns a ConcurrentHashMap rather than a plain Map, so callers may read and update the
     * loaded map from several threads. The matching save method accepts any Map.
     */
    abstract public ConcurrentHashMap<String, Long> loadLastNotificationMsgIdMap();

    abstract public void saveLastNotificationMsgIdMap(final Map<String, Long> lastNotificationMsgIdMap);

    abstract public boolean isNewInstall();

    abstract public boolean hasNewApp();

    /**
     * Takes two booleans. hasNewApp is the value queried by hasNewApp(), and the second flag's
     * meaning is set by the implementation.
     */
    abstract public void setHasNewApp(boolean hasNewApp, boolean flag);

    abstract public void setNewInstalled(boolean flag);

    abstract public List<JSONObject> getReEditList();

    /**
     * Re-edit text is keyed by a boxed Long draft id, so callers may pass null. How a null or
     * unknown id is handled depends on the implementation.
     */
    abstract public String getReEditText(Long draftId);

    abstract public void removeReEdit(Long draftId);

    abstract public void putReEditText(Long draftId, String text);

    abstract public void resetShortcuts(List<AppInfo> shortcuts);

    /**
     * The fetch variants deliver the shortcut list through the callback, while getLocalShortCuts
     * returns it directly to the caller.
     */
    abstract public void fetchShortCuts(TaskCallback<List<AppInfo>> callback);

    abstract public List<AppInfo> getLocalShortCuts();

    abstract public void fetchLocalShortCuts(TaskCallback<List<AppInfo>> callback);

    abstract public void fetchFavSession(TaskCallback<List<UISimpleSessionInfo>> callback);

    abstract public List<AppNotice> getAppNoticeCopy();

    abstract public void pullStickySession();

    /**
     * Sticky state is kept per session id together with a long stickyTime. getStickyMap exposes
     * the same id-to-time pairs that isStickySession answers from.
     */
    abstract public void updateStickySession(final String sessionId, final boolean isSticky, final long stickyTime);

    abstract public boolean isStickySession(final String sessionId);

    abstract public Map<String, Long> getStickyMap();

    /**
     * The result arrives as a Pair of two strings through the callback. deliverFileId comes after
     * the callback in the parameter order, unlike the other fetch methods.
     */
    abstract public void getAppWebUrl(final String appId, final TaskCallback<Pair<String, String>> callback, final String deliverFileId);

    abstract public void findHtmlApp();

    abstract public void viewPhoneIdentify();

    abstract public void setAppActivityOpen(final String appId);

    abstract public Set<String> getNewAppIds();

    abstract public Set<String> getUnreadedAppIds();

    abstract public void updateAppNotice();

    abstract public void setAppRead(String appId);

    abstract public void setDeleteSessionIsPulled(String sessionId);

    abstract public List<JSONObject> getDeletedSessionIds();

    abstract public boolean isViewPhoneIdentify();

    abstract public boolean isOpenPhoneIdentify();

    abstract public void setIsOpenPhoneIdentify(boolean isOpen);

    abstract public int getPhoneIdentifyFloatY();

    abstract public void setPhoneIdentifyFloatY(int y);

    abstract public boolean haShownTerm();

    abstract public void setHaShownTerm();

    abstract public boolean canShowLaunchTermDialog();

    abstract public void fetchAllMultiSessions(TaskCallback<List<UISimpleSessionInfo>> callback);

    abstract public void fetchRTXSession(TaskCallback<List<UISessionInfo>> callback);

    abstract public String getPrivacyText();

    /**
     * The localOnly flag is passed straight to the implementation. As with the other fetch
     * methods, the list is handed to the callback rather than returned.
     */
    abstract public void fetchEntSession(boolean localOnly, TaskCallback<List<UISimpleSessionInfo>> callback);

    abstract public void fetchApps(boolean localOnly, TaskCallback<List<AppInfo>> callback);

    abstract public List<AppInfo> getAppInfos();

    abstract public void getCompanyBanner();

    abstract public void fetchFrequentSessions(boolean localOnly, TaskCallback<List<UISessionInfo>> callback);

    /**
     * This is the callback form of getAnnouncement below. Both are keyed by the same session id
     * string.
     */
    abstract public void fetchAnnouncement(final String sessionId, final boolean localOnly, final TaskCallback<AnnouncementInfo> callback);

    abstract public AnnouncementInfo getAnnouncement(final String sessionId);

    /**
     * announcement and other are passed as separate strings. The Boolean callback reports the
     * outcome of the update.
     */
    abstract public void setAnnouncement(final String sessionId, final String announcement, final String other, final TaskCallback<Boolean> callback);

    abstract public void getAnnounceModifier(String sessionId, TaskCallback<List<Long>> result);

    /**
     * Synchronous twin of getAnnounceModifier: it returns the modifier id list directly instead of
     * passing it to a TaskCallback.
     */
    abstract public List<Long> syncGetAnnounceModifier(String sessionId);

    /**
     * Requires an ArrayList specifically, not any List, so callers holding another List type must
     * copy it first.
     */
    abstract public void setAnnouncementModifiers(String sessionId, ArrayList<Long> announceModifiers);

    abstract public void getNoneAdminList(String sessionId, TaskCallback<List<Long>> result);

    /**
     * The only abstract member that is protected rather than public, so outside this package it
     * can be called only from subclass code.
     */
    abstract protected void sendHotList();

    abstract public void fetchFreqUsersAndSessions();

    abstract public void fetchFavoriteUsers(TaskCallback<ArrayList<UISimpleUserInfo>> callback);

    abstract public void fetchFavoriteDepartments(TaskCallback<UIDepartmentNode> callback);

    abstract public void getHelpList(TaskCallback<List<HelpInfo>> callback);

    abstract public void setIsFinished(boolean isFinished);

    abstract public void setIsFirstLaunch();


    /**
     * Despite the plural names, removeUsers and removeDepartments each take a single long id. The
     * add methods come in both list and single-id forms.
     */
    abstract public void removeUsers(long id);

    abstract public void removeSession(String id);

    abstract public void removeDepartments(long id);

    abstract public void addFreqUsers(List<Long> usersId);

    abstract public void addFreqUser(long id);

    /**
     * Session ids are strings, while user and department ids are longs. Frequent-session calls
     * therefore never share overloads with the user or department ones.
     */
    abstract public void addSessions(List<String> sessionId);

    abstract public void addSession(String sessionId);

    abstract public void addDepartments(List<Long> departmentsId);

    abstract public void addDepartment(long id);

    abstract public boolean isFreqDept(long id);

    abstract public boolean isFreqUser(long id);

    abstract public boolean isFreqSession(String sessionId);

    abstract public void fetchFavMsgs();

    /**
     * A favourite message is identified by its string id plus a long type. Removal takes the same
     * pair, so both values must match the ones used when adding.
     */
    abstract public void addCollectForMsg(String msgId, long type);

    abstract public void removeFavMsg(String msgId, long type);

    /**
     * Uses the maps SDK's LatLng type, so callers need that library on the classpath to save or
     * read the last location.
     */
    abstract public void saveLastLocation(LatLng latLng);

    abstract public LatLng getLastLocation();

    abstract public List<JSONObject> getDraftList();

    abstract public void hideInvalidApps(List<AppInfo> appInfos);

    /**
     * The isShow flag is passed through with the app id. The boolean does not appear in the
     * returned AppInfo's type.
     */
    abstract public AppInfo findAppInfo(String appId, boolean isShow);

    /**
     * The three change callbacks receive raw byte arrays. Decoding them into notices, app info or
     * configuration is left entirely to the implementation.
     */
    abstract public void onAppNoticesChange(byte[] notice);

    abstract public void onAppChange(byte[] appInfo);

    abstract public void onCommonConfigChanged(byte[] config);
}
