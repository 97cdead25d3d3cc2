/*
 * Keeps a signed-in user's local collections and flags: frequent contacts, departments and
 * sessions, favourite messages, recent and hot contacts, deleted sessions, drafts, re-edit texts,
 * app lists, stickers, sticky sessions and announcements. Most lists are saved as JSON text in the
 * DataManager's ACache, and every change is a read-modify-write: a getter parses the stored text,
 * the caller changes the returned list, and a setter writes the whole list back. Launch, wipe,
 * invitation and offline-password flags go to SharedPreferences instead. App lists, the banner,
 * sticky sessions and announcements go through the common-config manager, which can read locally
 * or fetch over HTTP. A few results are also held in fields (drafts, deleted sessions, app list,
 * custom stickers, sticky sessions), so later reads can skip parsing.
 */
package im.xinda.youdu.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AnnouncementInfo;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.AtMsgInfo;
import im.xinda.youdu.sdk.item.Banner;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.CommonConfigResult;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CollectionDataManager {

    /**
     * Keys under which each collection is stored in aCache. Every version key is read back with
     * Integer.parseInt or Long.parseLong, and a missing or non-numeric entry reads as 0, which
     * callers can treat as "nothing synced yet".
     */
    private final String kCacheFrequentContactListVersion = "v3_api_jginfo_freqcontact.list";
    private final String kCacheFrequentList = "cache_frequent_contact_list";
    private final String kCacheFrequentDeptsListVersion = "cache_frequent_depts_list_version";
    private final String kCacheFrequentDeptList = "cache_frequent_dept_list";
    private final String kCacheFrequentSessionList = "kCacheFrequentSessionList";
    private final String kCacheFavoriteSessionList = "kCacheFavoriteSessionList";
    private final String kCacheDeletedSessionList = "kCacheDeletedSessionList";
    private final String kCacheHotContacts = "cache_hot_contact_list";
    private final String kCacheFrequentSessionVersion = "kCacheFrequentSessionVersion";
    private final String kCacheFavSessionVersion = "kCacheFavSessionVersion";
    private final String kCacheChatExtVersion = "kCacheChatExtVersion";
    private final String kCacheFavMsgVersion = "kCacheFavMsgVersion";
    private final String kCacheFavMsgs = "kCacheFavMsgs";
    private final String kCacheRecentContacts = "kCacheRecentContacts";
    private final String kCacheDraftList = "kCacheDraftList";
    private final String kCacheNotificationList = "kCacheNotificationList";
    private final String kCacheLaunchVersion = "kCacheLaunchVersion";
    private final String kCacheUnspportText = "kCacheUnspportText";
    private final String kCacheChatExts = "kCacheChatExts";
    private final String kAppListVersion = "kAppListVersion";
    private final String kShortCutListVersion = "kShortCutListVersion:";
    private final String kAddEntAppsToCommonOperationPrefix = "AddEntAppsToCommonOperation:";
    private final String kPhoneIdentify = "kPhoneIdentify";
    private final String kPhoneIdentifyTip = "kPhoneIdentifyTip";
    private final String kPhoneIdentifyFloatY = "kPhoneIdentifyFloatY";
    private final String kLastLocation = "kLastLocation";
    private final String kCacheReEditList = "kCacheReEditList";
    private final String kWorkGroupsVersion = "kWorkGroupsVersion";

    private final String kApplist = "kApplist";
    private final String kAppNoticelist = "kAppNoticelist";
    private final String kWorkGrouplist = "kWorkGrouplist";

    private final ACache aCache;
    private final DataManager mDataManager;

    /**
     * Per-gid counters kept in memory only. addHotContact increments them and getmHotList exposes
     * them; nothing in this class writes them to the cache.
     */
    private final ConcurrentHashMap<Long, Integer> mHotList = new ConcurrentHashMap<>();
    //草稿内容
    private List<JSONObject> draftList;
    //删除的会话
    private List<JSONObject> deletedSessionIds;

    /**
     * Guards every read and write of stickySessions that goes through getStickySessionTime,
     * getStickyMap, getStickySessions, pullStickySessions and updateStickySessions.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Maps sessionId to a sticky time in milliseconds. It stays null until a local config read or
     * an HTTP pull returns a value.
     */
    private JSONObject stickySessions = null;
    /**
     * Last app list read or pulled. getAppInfos returns copies of it, so callers cannot change the
     * list held here.
     */
    private List<AppInfo> appInfos;

    /**
     * Filled on the first getCustomSticker call and replaced by every successful
     * saveCustomSticker. Later reads return this same list instance.
     */
    private List<StickerInfo> customSticker;

    /**
     * The cache comes from the owning DataManager once, at construction, so every aCache key below
     * lives in that manager's cache. The launch-version flags are the exception, since setFlag and
     * getLaunchVersion call ACache.get with the app context.
     */
    protected CollectionDataManager(DataManager dataManager) {
        mDataManager = dataManager;
        aCache = mDataManager.getACache();
    }

    /**
     * Maps the JSON fields "text" to the app name and "fileId" to the file id, and reads "type"
     * only when it is present. A value that parses to null gives a null banner. No exception is
     * caught here, so a parse failure reaches the caller.
     */
    public static Banner toBanner(String value) {
        JSONObject bannerJsonObject = JSON.parseObject(value);
        if (bannerJsonObject == null) return null;
        Banner banner = new Banner();
        banner.setAppName(bannerJsonObject.getString("text"));
        banner.setFileId(bannerJsonObject.getString("fileId"));
        if (bannerJsonObject.containsKey("type")) {
            banner.setType(bannerJsonObject.getIntValue("type"));
        }
        return banner;
    }

    /**
     * 获取好友常用联系人
     * @return 好友的Gid列表
     */
    public List<Long> getFreqUsers() {
        // A missing entry and an unparsable entry both end in a new, mutable, empty list. On a
        // parse failure the stored text is also reset to "[]", so the next read parses cleanly.
        // The add and remove methods rely on getting back a list they can change.
        List<Long> freqGids = null;
        try {
            freqGids = JSON.parseArray(aCache.getAsString(kCacheFrequentList), Long.class);
        } catch (Exception e) {
            aCache.put(kCacheFrequentList, "[]");
        }
        if (freqGids == null) {
            return new ArrayList<>();
        }
        return freqGids;
    }

    /**
     * 设置常用好友
     * @param freqGids 常用好友的Gid列表
     */
    public void setFreqUsers(List<Long> freqGids) {
        // Replaces the whole stored list. Callers are expected to pass the full list they got from
        // getFreqUsers after changing it.
        String string = JSON.toJSONString(freqGids);
        aCache.put(kCacheFrequentList, string);
    }

    /**
     * Reads the persisted hot-contact list, which is separate from the in-memory mHotList
     * counters. This class writes this key only when resetting bad text to "[]".
     */
    public List<Long> getHotContacts() {
        List<Long> hot = null;
        try {
            hot = JSON.parseArray(aCache.getAsString(kCacheHotContacts), Long.class);
        } catch (Exception e) {
            aCache.put(kCacheHotContacts, "[]");
        }
        if (hot == null) {
            return new ArrayList<>();
        }
        return hot;
    }

    /**
     * 获取部门版本
     */
    public int getFrequentDeptVersion() {
        // A missing or non-numeric entry gives 0. The setter stores a long, but this reads with
        // Integer.parseInt, so a stored 3000000000 fails to parse and comes back as 0.
        String string = aCache.getAsString(kCacheFrequentDeptsListVersion);
        int old = 0;
        try {
            old = Integer.parseInt(string);
        } catch (Exception e) {
        }
        return old;
    }

    /**
     * 获取好友版本
     */
    public int getFrequentContactVersion() {
        // Works the same way as the department version: null or unparsable text, including longs
        // outside the int range, returns 0.
        String str = aCache.getAsString(kCacheFrequentContactListVersion);
        int version = 0;
        try {
            version = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return version;
    }

    public void setFrequentContactVersion(long version) {
        // Stores the long through aCache's long overload. The getter parses the stored text back
        // with Integer.parseInt.
        aCache.put(kCacheFrequentContactListVersion, version);
    }

    public void setFrequentDeptmentVersion(long version) {
        aCache.put(kCacheFrequentDeptsListVersion, version);
    }

    /**
     * Read with Integer.parseInt, so values beyond the int range read as 0, just like unparsable
     * text.
     */
    public int getChatExtVersion() {
        String str = aCache.getAsString(kCacheChatExtVersion);
        int version = 0;
        try {
            version = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return version;
    }

    public void setChatExtVersion(long version) {
        // Stored as decimal text so that getChatExtVersion can parse it back.
        String str = String.valueOf(version);
        aCache.put(kCacheChatExtVersion, str);
    }

    /**
     * Appends only gids that are not already present, keeps the existing order and writes once at
     * the end. For example, with [1, 2] stored, calling with 2 and 3 gives [1, 2, 3]. A null
     * element throws when it is unboxed into the long loop variable.
     */
    public void addFrequentContacts(Long... gids) {
        List<Long> freqUsers = getFreqUsers();
        for (long gid : gids) {
            if (!freqUsers.contains(gid)) {
                freqUsers.add(gid);
            }
        }
        setFreqUsers(freqUsers);
    }

    /**
     * The long gid is boxed, so List.remove(Object) runs and removes the first element equal to
     * gid, not the element at that index. When gid is absent, the same list is written back
     * unchanged.
     */
    public void remFrequentContacts(long gid) {
        List<Long> freqUsers = getFreqUsers();
        freqUsers.remove(gid);
        setFreqUsers(freqUsers);
    }

    /**
     * Same merge rule as addFrequentContacts: new ids are appended in argument order and
     * duplicates are skipped.
     */
    public void addFrequentDepartment(Long... ids) {
        List<Long> freqDepIds = getFrequentDeptIds();
        for (Long id : ids) {
            if (!freqDepIds.contains(id)) freqDepIds.add(Long.valueOf(id));
        }
        setFreqDepts(freqDepIds);
    }

    public void setFreqDepts(List<Long> deptIds) {
        aCache.put(kCacheFrequentDeptList, JSON.toJSONString(deptIds));
    }

    /**
     * Same fallback as the other list getters, but a parse failure is also logged before the reset
     * to "[]".
     */
    public List<Long> getFrequentDeptIds() {
        List<Long> deptIds = null;
        try {
            deptIds = JSON.parseArray(aCache.getAsString(kCacheFrequentDeptList), Long.class);
        } catch (Exception e) {
            aCache.put(kCacheFrequentDeptList, "[]");
            Logger.error(e);
        }
        if (deptIds == null) {
            return new ArrayList<>();
        }
        return deptIds;
    }

    /**
     * Removes by value for the same reason as remFrequentContacts, because a boxed Long selects
     * remove(Object).
     */
    public void remFrequentDepartment(long id) {
        List<Long> freqDepIds = getFrequentDeptIds();
        freqDepIds.remove(id);
        setFreqDepts(freqDepIds);
    }

    /**
     * Session and message versions are parsed as long, so the full range stored by the setters
     * reads back. Missing or bad text gives 0.
     */
    public long getFrequentSessionVersion() {
        String str = aCache.getAsString(kCacheFrequentSessionVersion);
        long version = 0;
        try {
            version = Long.parseLong(str);
        } catch (Exception e) {
        }

        return version;
    }

    public long getFavSessionVersion() {
        String str = aCache.getAsString(kCacheFavSessionVersion);
        long version = 0;
        try {
            version = Long.parseLong(str);
        } catch (Exception e) {
        }

        return version;
    }

    public void setFavSessionVersion(long favSessionVersion) {
        aCache.put(kCacheFavSessionVersion, favSessionVersion);
    }

    /**
     * The frequent-session list and its version are written separately, so callers that need both
     * updated must call setFreqSessions and setFreqSessionVersion.
     */
    public void setFreqSessions(List<String> sessionIds) {
        aCache.put(kCacheFrequentSessionList, JSON.toJSONString(sessionIds));
    }

    public void setFreqSessionVersion(long version) {
        aCache.put(kCacheFrequentSessionVersion, version);
    }

    public void setFavSessions(List<String> sessionIds) {
        aCache.put(kCacheFavoriteSessionList, JSON.toJSONString(sessionIds));
    }

    /**
     * Returns a new empty list when nothing is stored. When the text cannot be parsed, it also
     * logs and resets the entry to "[]".
     */
    public List<String> getFrequentSessionIds() {
        List<String> sessionIds = null;
        try {
            sessionIds = JSON.parseArray(aCache.getAsString(kCacheFrequentSessionList), String.class);
        } catch (Exception e) {
            aCache.put(kCacheFrequentSessionList, "[]");
            Logger.error(e);
        }

        if (sessionIds == null) {
            return new ArrayList<>();
        }
        return sessionIds;
    }

    /**
     * Same fallback as getFrequentSessionIds, applied to the favourite-session key.
     */
    public List<String> getFavSessionIds() {
        List<String> sessionIds = null;
        try {
            sessionIds = JSON.parseArray(aCache.getAsString(kCacheFavoriteSessionList), String.class);
        } catch (Exception e) {
            aCache.put(kCacheFavoriteSessionList, "[]");
            Logger.error(e);
        }

        if (sessionIds == null) {
            return new ArrayList<>();
        }
        return sessionIds;
    }

    public long getFavMsgVersion() {
        String str = aCache.getAsString(kCacheFavMsgVersion);
        long version = 0;
        try {
            version = Long.parseLong(str);
        } catch (Exception e) {
        }

        return version;
    }

    public void setFavMsgVersion(long version) {
        aCache.put(kCacheFavMsgVersion, version);
    }

    /**
     * Treats a message as already saved when a stored entry has the same sessionId and msgId,
     * compared as strings. The list is written back even when nothing was added.
     */
    public void addFavMsgs(JSONObject msgInfo) {
        List<JSONObject> favMsgs = getFavMsgs();
        boolean exist = false;
        for (JSONObject jsonObject : favMsgs) {
            if (jsonObject.getString("sessionId").equals(msgInfo.getString("sessionId")) &&
                    jsonObject.getString("msgId").equals(msgInfo.getString("msgId"))) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            favMsgs.add(msgInfo);
        }
        setFavMsgs(favMsgs);
    }

    /**
     * Looks up ChatExtVote.entrance inside the object last saved by saveChatExts. Returns null
     * when nothing is stored or when the ChatExtVote section is absent.
     */
    public String getVoteEntrance() {
        String str = aCache.getAsString(kCacheChatExts);
        if (StringUtils.isEmptyOrNull(str)) {
            return null;
        }
        JSONObject vote = JSONObject.parseObject(str).getJSONObject("ChatExtVote");
        return vote == null ? null : vote.getString("entrance");
    }

    /**
     * Replaces the stored chat-extension object as a whole, so getVoteEntrance always sees the
     * latest full object.
     */
    public void saveChatExts(JSONObject chatExt) {
        aCache.put(kCacheChatExts, chatExt.toJSONString());
    }

    /**
     * Removes only the first match. The break straight after the removal matters: continuing the
     * for-each after a structural change would throw ConcurrentModificationException.
     */
    public void remFavMsg(JSONObject msgInfo) {
        List<JSONObject> favMsgs = getFavMsgs();
        for (JSONObject jsonObject : favMsgs) {

            if (jsonObject.getString("sessionId").equals(msgInfo.getString("sessionId")) &&
                    jsonObject.getString("msgId").equals(msgInfo.getString("msgId"))) {
                favMsgs.remove(jsonObject);
                break;
            }
        }
        setFavMsgs(favMsgs);
    }

    /**
     * Each element comes back as a JSONObject with at least sessionId and msgId, as written by
     * addFavMsgs. Bad text is logged and reset to "[]".
     */
    public List<JSONObject> getFavMsgs() {
        List<JSONObject> favMsgs = null;
        try {
            favMsgs = JSON.parseArray(aCache.getAsString(kCacheFavMsgs), JSONObject.class);
        } catch (Exception e) {
            aCache.put(kCacheFavMsgs, "[]");
            Logger.error(e);
        }
        if (favMsgs == null) {
            return new ArrayList<>();
        }
        return favMsgs;
    }

    public void setFavMsgs(List<JSONObject> favMsgs) {
        aCache.put(kCacheFavMsgs, JSON.toJSONString(favMsgs));
    }

    /**
     * Moves gid to the front, removing any earlier copy by value, and keeps at most 10 entries.
     * For example, with [5, 3] stored, adding 3 gives [3, 5]. With 10 entries stored, adding a new
     * gid drops the last one.
     */
    public void addRecentContact(long gid) {
        List<Long> recents = getRecentContact();
        recents.remove(gid);

        recents.add(0, gid);

        if (recents.size() <= 10) {
            aCache.put(kCacheRecentContacts, JSON.toJSONString(recents));
        } else {
            // subList is a view of recents, so it is copied into its own ArrayList before being
            // serialized.
            ArrayList<Long> sub = new ArrayList<>(recents.subList(0, 10));
            aCache.put(kCacheRecentContacts, JSON.toJSONString(sub));
        }
    }

    /**
     * Returns a new empty list when the entry is missing or cannot be parsed. On a parse failure
     * it also resets the entry to "[]" without logging.
     */
    public List<Long> getRecentContact() {
        List<Long> recents = null;
        try {
            recents = JSON.parseArray(aCache.getAsString(kCacheRecentContacts), Long.class);
        } catch (Exception e) {
            aCache.put(kCacheRecentContacts, "[]");
        }

        if (recents == null) {
            return new ArrayList<>();
        }

        return recents;
    }

    /**
     * The first call for a gid stores 1, and each later call stores the previous count plus one.
     * The count is read and written in two separate map calls.
     */
    public void addHotContact(long gid) {

        Integer curValue = mHotList.get(gid);
        if (curValue != null) {
            curValue++;
            mHotList.put(gid, curValue);
        } else {
            mHotList.put(gid, 1);
        }
    }

    /**
     * Compares msgId numerically through getLongValue, while addFavMsgs and remFavMsg compare the
     * string forms of the stored values.
     */
    public boolean isFavMsg(String sessionId, long msgId) {
        List<JSONObject> favMsgs = getFavMsgs();
        for (JSONObject jsonObject : favMsgs) {
            if (jsonObject.getString("sessionId").equals(sessionId)) {
                if (jsonObject.getLongValue("msgId") == msgId) return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy, so callers see every later count and can change counts
     * themselves.
     */
    public ConcurrentHashMap<Long, Integer> getmHotList() {
        return mHotList;
    }

    /**
     * Appends only session ids that are not already in the favourite list, then writes the whole
     * list once.
     */
    public void addFavoSession(String... sessionIds) {
        List<String> favSessionIds = getFavSessionIds();
        for (String sessionId : sessionIds) {
            if (!favSessionIds.contains(sessionId)) favSessionIds.add(sessionId);
        }
        setFavSessions(favSessionIds);
    }

    /**
     * Removes the first equal session id, if any, and rewrites the list.
     */
    public void remFavoSession(String sessionId) {
        List<String> favSessionIds = getFavSessionIds();
        favSessionIds.remove(sessionId);
        setFavSessions(favSessionIds);
    }

    /**
     * 设置删除session的状态，unpulled ==> false
     *
     * @param sessionId 会话id
     */
    public void setDeleteSessionIsPulled(String sessionId) {
        // Flips "unpulled" from true to false for the first entry with this sessionId. The text to
        // store is built while holding the list's monitor and written after the monitor is
        // released. An entry whose flag is missing or false is left alone, and then nothing is
        // written and no notification is posted.
        List<JSONObject> sessionIds = getDeletedSessionIds();
        String data = null;
        synchronized (sessionIds) {
            for (int i = 0; i < sessionIds.size(); i++) {
                JSONObject jsonObject = sessionIds.get(i);
                if (jsonObject.getString("sessionId").equals(sessionId)) {
                    boolean unpulledFlag = false;
                    if (jsonObject.getBoolean("unpulled") != null) {
                        unpulledFlag = jsonObject.getBoolean("unpulled");
                    }
                    if (unpulledFlag) {
                        jsonObject.put("unpulled", false);
                        data = JSON.toJSONString(sessionIds);
                        // Posted only when the flag actually changes, so listeners hear once per
                        // session, when its messages first count as pulled.
                        NotificationCenter.post("kNotificationHideSessionMsgIsShow", sessionId);
                    }
                    break;
                }
            }
        }

        if (data != null) {
            setDeletedSessions(data);
        }
    }

    /**
     * Moves any existing entry for the session to the end of the list, or creates one holding only
     * sessionId, and stamps it with recoverMsgId and the current time. Every path returns true.
     */
    public boolean recoverSessionByNative(String sessionId, long msgId) {
        List<JSONObject> sessionIds = getDeletedSessionIds();
        String data = null;
        synchronized (sessionIds) {
            JSONObject target = null;
            for (int i = 0; i < sessionIds.size(); i++) {
                JSONObject jsonObject = sessionIds.get(i);
                if (jsonObject.getString("sessionId").equals(sessionId)) {
                    sessionIds.remove(i);
                    target = jsonObject;
                    break;
                }
            }

            if (target == null) {
                target = new JSONObject();
                target.put("sessionId", sessionId);
            }
            target.put("recoverMsgId", msgId);
            target.put("recoverTime", System.currentTimeMillis());

            sessionIds.add(target);
            data = JSON.toJSONString(sessionIds);
        }
        if (data != null) {
            setDeletedSessions(data);
        }

        return true;
    }

    /**
     * An existing entry blocks the new one when its maxMsgId is greater than maxId, or equal to it
     * when network is true. For example, with 100 stored, maxId 100 replaces the entry when
     * network is false and is ignored when network is true. Otherwise the old entry is removed and
     * {sessionId, maxMsgId, unpulled: true} is appended. Every path returns true.
     */
    public boolean addDeletedSession(String sessionId, long maxId, boolean network) {
        List<JSONObject> sessionIds = getDeletedSessionIds();
        String data = null;
        synchronized (sessionIds) {
            boolean offlineFlag = true;

            for (int i = 0; i < sessionIds.size(); i++) {
                JSONObject jsonObject = sessionIds.get(i);
                if (jsonObject.getString("sessionId").equals(sessionId)) {
                    long msgId = jsonObject.getLongValue("maxMsgId");

                    boolean blockFlag = (msgId > maxId);
                    if (network) {
                        blockFlag = blockFlag || (msgId == maxId);
                    }

                    if (blockFlag) {
                        // Returning inside the synchronized block releases the monitor, and
                        // because data is still null nothing is written.
                        return true;
                    } else {
                        sessionIds.remove(i);
                        break;
                    }
                }
            }

            if (offlineFlag) {
                JSONObject sessionJson = new JSONObject();
                sessionJson.put("sessionId", sessionId);
                sessionJson.put("maxMsgId", maxId);
                sessionJson.put("unpulled", true);

                sessionIds.add(sessionJson);

                data = JSON.toJSONString(sessionIds);
            }
        }

        if (data != null) {
            setDeletedSessions(data);
        }
        return true;
    }

    /**
     * The list is loaded once and then kept in deletedSessionIds. The first load takes aCache's
     * monitor, the same one setDeletedSessions uses, so a read never overlaps a write of this key.
     */
    public List<JSONObject> getDeletedSessionIds() {
        if (deletedSessionIds != null) {
            // On the main thread callers get a shallow copy of the list. The JSONObject elements
            // are still shared, so a put on an element changes the cached entry, but adding to or
            // removing from the copy does not change the cached list. Other threads get the shared
            // list, and the mutators above synchronize on it.
            if (TaskManager.isMainThread()) {
                return new ArrayList<>(deletedSessionIds);
            } else {
                return deletedSessionIds;
            }
        }

        List<JSONObject> sessionIds = null;

        synchronized (aCache) {
            try {
                sessionIds = JSON.parseArray(aCache.getAsString(kCacheDeletedSessionList), JSONObject.class);
            } catch (Exception e) {
                aCache.put(kCacheDeletedSessionList, "[]");
            }
        }

        if (sessionIds == null) {
            sessionIds = new ArrayList<>();
        }

        deletedSessionIds = sessionIds;
        return sessionIds;
    }

    /**
     * A null string is ignored, so callers can pass their data variable directly even when nothing
     * changed.
     */
    public void setDeletedSessions(String dataStr) {
        if (dataStr == null) return;
        synchronized (aCache) {
            aCache.put(kCacheDeletedSessionList, dataStr);
        }
    }

    /**
     * Returns the field only after setDraft has set it. Before that, each call parses the stored
     * text again, because the local variable below shadows the field and the parse result is never
     * assigned to it.
     */
    public List<JSONObject> getDraftList() {
        if (draftList != null) {
            return draftList;
        }

        List<JSONObject> draftList;
        try {
            draftList = JSON.parseArray(aCache.getAsString(kCacheDraftList), JSONObject.class);
        } catch (Exception e) {
            draftList = null;
            aCache.put(kCacheDraftList, "[]");
        }

        if (draftList == null) {
            draftList = new ArrayList<>();
        }

        return draftList;
    }

    /**
     * Drops any existing draft for the session, then appends a new one unless the text is "" with
     * no reference. A null text counts as text here. Each entry holds content, reference (an empty
     * object when none is given) and atList (empty when atMsgList is null), so the list ends in
     * most-recently-edited order.
     */
    public void setDraft(String sessionId, String draftText, UIReferenceInfo reference, List<AtMsgInfo> atMsgList) {
        List<JSONObject> draftList = getDraftList();
        int index = -1;
        for (int i = 0; i < draftList.size(); i++) {
            JSONObject jsonObject = draftList.get(i);
            if (jsonObject.getString("sessionId").equals(sessionId)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            draftList.remove(index);
        }
        if (!"".equals(draftText) || reference != null) {
            JSONObject draftInfo = new JSONObject();
            draftInfo.put("sessionId", sessionId);
            draftInfo.put("content", draftText);

            if (reference != null) {
                draftInfo.put("reference", reference.toJSONObject());
            } else {
                draftInfo.put("reference", new JSONObject());
            }

            List<JSONObject> atMsgJsonList = new ArrayList<>();

            if (atMsgList != null) {
                for (int i = 0; i < atMsgList.size(); i++) {
                    atMsgJsonList.add(atMsgList.get(i).toJSONObject());
                }
            }
            draftInfo.put("atList", atMsgJsonList);
            draftList.add(draftInfo);
        }
        this.draftList = draftList;

        final String dataStr = JSON.toJSONString(draftList);

        aCache.put(kCacheDraftList, dataStr);
    }

    public List<JSONObject> getReEditList() {
        List<JSONObject> list = parseReEditList();
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Parses the stored text twice. The first parse only checks that a JSON array is there: a
     * missing or unparsable value is logged and gives null without a reset. The second parse
     * builds the typed list, and a failure there resets the entry to "[]".
     */
    private List<JSONObject> parseReEditList() {
        List<JSONObject> list = null;
        JSONArray jsonArray = null;
        try {
            jsonArray = JSON.parseArray(aCache.getAsString(kCacheReEditList));
        } catch (Exception e) {
            Logger.error(e);
        }
        if (jsonArray == null) return null;

        try {
            list = JSON.parseArray(aCache.getAsString(kCacheReEditList), JSONObject.class);
        } catch (Exception e) {
            aCache.put(kCacheReEditList, "[]");
        }

        return list;
    }

    /**
     * Returns the content of the first entry whose msgId equals the argument by value, or null
     * when there is none.
     */
    public String getReEditText(Long msgId) {
        List<JSONObject> list = getReEditList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLong("msgId").equals(msgId)){
                return list.get(i).getString("msgContent");
            }
        }
        return null;
    }

    /**
     * Appends without removing an older entry for the same msgId, so after repeated puts
     * getReEditText still returns the first content saved.
     */
    public void putReEditText(Long msgId, String msgContent) {
        List<JSONObject> list = getReEditList();
        if (list != null) {
            JSONObject json = new JSONObject();
            json.put("msgId", msgId);
            json.put("msgContent", msgContent);
            list.add(json);
            saveReEditText(list);
        }
    }

    /**
     * Removes only the first matching entry and saves right away. When no entry matches, nothing
     * is written.
     */
    public void removeReEditText(Long msgId) {
        List<JSONObject> list = getReEditList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getLong("msgId").equals(msgId)){
                    list.remove(i);
                    saveReEditText(list);
                    return;
                }
            }
        }
    }

    /**
     * Relies on the list's toString producing JSON array text, because each JSONObject prints as
     * JSON and the list adds brackets and separators around them.
     */
    private void saveReEditText(List<JSONObject> list) {
        String listStr = list.toString();
        aCache.put(kCacheReEditList, listStr);
    }

    /**
     * Rebuilds a sessionId-to-msgId map from the stored array. ConcurrentHashMap rejects null keys
     * and values, so an entry missing either field makes the put throw. Unparsable text is reset
     * to "[]" and gives an empty map.
     */
    public ConcurrentHashMap<String, Long> loadLastNotificationMsgIdMap(){
        List<JSONObject> notificationList;
        try {
            notificationList = JSON.parseArray(aCache.getAsString(kCacheNotificationList), JSONObject.class);
        } catch (Exception e) {
            aCache.put(kCacheNotificationList, "[]");
            notificationList = null;
        }

        ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<>();
        if (notificationList != null) {
            for (int i = 0; i < notificationList.size(); i++) {
                map.put(notificationList.get(i).getString("sessionId"), notificationList.get(i).getLong("msgId"));
            }
        }
        return map;
    }

    /**
     * The write runs later on the other-DB executor, and the map is read when the task runs rather
     * than when this method is called. Changes made to a live map before then are included in what
     * is saved.
     */
    public void saveLastNotificationMsgIdMap(final Map<String, Long> map) {
        mDataManager.getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    String sessionId = entry.getKey();
                    Long msgId = entry.getValue();
                    JSONObject obj = new JSONObject();
                    obj.put("sessionId", sessionId);
                    obj.put("msgId", msgId);
                    array.add(obj);
                }
                aCache.put(kCacheNotificationList, array.toString());
            }
        });
    }

    /**
     * The flag is written with apply(), which writes to disk asynchronously, and the
     * finished-setting notification is posted right after.
     */
    public void setIsFinished(boolean isFinish){
        SharedPreferences launchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo",Context.MODE_PRIVATE);
        launchInfo.edit().putBoolean("isFinishSettingLaunch",isFinish).apply();

        NotificationCenter.post("NOTIFICATION_FINISHED_SETTING");
    }

    /**
     * Defaults to true when the flag has never been written.
     */
    public boolean getIsFinishedWipeData(){
        SharedPreferences security = YDApiClient.INSTANCE.getContext().getSharedPreferences("Security",Context.MODE_PRIVATE);
        return security.getBoolean("IsFinishedWipeData",true);
    }

    public void setIsFinishedWipeData(boolean isFinish){
        SharedPreferences security = YDApiClient.INSTANCE.getContext().getSharedPreferences("Security",Context.MODE_PRIVATE);
        security.edit().putBoolean("IsFinishedWipeData",isFinish).apply();
    }

    /**
     * Returns true until setIsFirstLaunch has stored isFinishFirstLaunch as true, and false from
     * then on.
     */
    public boolean canShowLaunchTermDialog() {
        if (getIsFirstLaunch()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the one-time thumbnail cleanup as done in the launch-version flags.
     */
    public void saveLaunchVersion() {
        setFlag("isDeleteThumbnail1", true);
    }

    /**
     * Deletes the thumbnail directory's contents the first time it runs and then sets the flag, so
     * later calls do nothing. If the process stops before saveLaunchVersion, the cleanup runs
     * again on the next call.
     */
    public void deleteThumbnail() {
        boolean isDelete = getFlag("isDeleteThumbnail1");
        if (!isDelete) {
            String thumbPath = mDataManager.getFileDirectory(FileUtils.PathType.Thumbnail);
            ImagePresenter.deleteAll(new File(thumbPath));
            saveLaunchVersion();
        }
    }

    /**
     * Returns null when nothing is stored. Stored text that is not valid JSON throws from
     * parseObject, because nothing here catches it.
     */
    public JSONObject getInvitationJson() {
        SharedPreferences invitation = YDApiClient.INSTANCE.getContext().getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        String text = invitation.getString("invitationText", "");
        if (StringUtils.isEmptyOrNull(text)) {
            return null;
        } else {
            return JSONObject.parseObject(text);
        }
    }

    /**
     * Written with apply(), so the value is saved asynchronously.
     */
    public void setInvitationJson(JSONObject json) {
        SharedPreferences invitation = YDApiClient.INSTANCE.getContext().getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        invitation.edit().putString("invitationText", json.toJSONString()).apply();
    }


    /**
     * Reads isFinishFirstLaunch, which defaults to false, so this returns true only after
     * setIsFirstLaunch has run.
     */
    public boolean getIsFirstLaunch() {
        SharedPreferences launchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        return launchInfo.getBoolean("isFinishFirstLaunch", false);
    }

    public void setIsFirstLaunch() {
        SharedPreferences launchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        launchInfo.edit().putBoolean("isFinishFirstLaunch", true).apply();
    }

    /**
     * Reads the haShownTerm flag from LaunchInfo, defaulting to false; setHaShownTerm is the only
     * writer here.
     */
    public boolean haShownTerm() {
        SharedPreferences launchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        return launchInfo.getBoolean("haShownTerm", false);
    }

    public void setHaShownTerm() {
        SharedPreferences launchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        launchInfo.edit().putBoolean("haShownTerm", true).apply();
    }

    /**
     * Reads isDBUpgraded from the DBUpgradeInfo preferences, defaulting to false until
     * setIsIsDbUpgraded runs.
     */
    public boolean getIsDbUpgradeDone() {
        SharedPreferences dbLaunchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        return dbLaunchInfo.getBoolean("isDBUpgraded", false);
    }

    public void setIsIsDbUpgraded() {
        SharedPreferences dbLaunchInfo = YDApiClient.INSTANCE.getContext().getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        dbLaunchInfo.edit().putBoolean("isDBUpgraded", true).apply();
    }

    /**
     * Read-modify-write of the JSON object stored under kCacheLaunchVersion, so setting one flag
     * keeps the others. A missing or unreadable object starts from empty.
     */
    private void setFlag(String flagName, boolean flag) {
        JSONObject version = getLaunchVersion();
        if (version == null) {
            version = new JSONObject();
        }
        version.put(flagName, flag);
        ACache.get(YDApiClient.INSTANCE.getContext()).put(kCacheLaunchVersion, JSON.toJSONString(version));
    }

    /**
     * A flag that is absent, or a launch-version object that cannot be read, gives false. A stored
     * value that is not a Boolean would fail the cast.
     */
    private boolean getFlag(String flagName) {
        JSONObject version = getLaunchVersion();
        if (version != null) {
            Object flag = version.get(flagName);
            if (flag != null) {
                return (Boolean) flag;
            }
        }
        return false;
    }

    /**
     * Any failure while reading or parsing is swallowed and gives null, which both setFlag and
     * getFlag handle.
     */
    private JSONObject getLaunchVersion() {
        JSONObject version = null;
        try {
            String str = ACache.get(YDApiClient.INSTANCE.getContext()).getAsString(kCacheLaunchVersion);
            version = JSONObject.parseObject(str);
        } catch (Exception e) {

        }
        return version;
    }

    /**
     * Returns null when nothing is stored or the stored text cannot be parsed.
     */
    public JSONObject getUnsupportMessageText() {
        JSONObject jsonObject = null;

        try {
            jsonObject = JSONObject.parseObject(aCache.getAsString(kCacheUnspportText));
        } catch (Exception ignored) {

        }

        return jsonObject;
    }

    /**
     * Adds a "time" field with the current time to the caller's own object before storing it, so
     * the caller sees that field too.
     */
    public void setUnsupportMessageText(JSONObject jsonObject) {
        jsonObject.put("time", System.currentTimeMillis());
        aCache.put(kCacheUnspportText, JSON.toJSONString(jsonObject));
    }

    /**
     * 是否为新装
     */

    public boolean isNewInstalled() {
        // The key combines buin and gid, so each account has its own flag. Any exception while
        // building the key or reading the value gives false.
        try {
            return "true".equals(aCache.getAsString("newInstalled" + mDataManager.getYdAccountInfo().getBuin() + "_" + mDataManager.getYdAccountInfo().getGid()));
        } catch (Exception e) {
            return false;
        }
    }

    public void setNewInstalled(boolean newInstalled) {
        // Stored as the text "true" or "false" under the same per-account key, and the
        // "newInstalled" notification is posted after every write.
        aCache.put("newInstalled" + mDataManager.getYdAccountInfo().getBuin() + "_" + mDataManager.getYdAccountInfo().getGid(), newInstalled ? "true" : "false");
        NotificationCenter.post("newInstalled");
    }

    /**
     * When the user clears the flag (hasNew false, isFromUser true), the unread app set is emptied
     * as well. When compareAppList2 clears it, the unread set is kept.
     */
    public void setHasNewApp(boolean hasNew, boolean isFromUser) {
        if (!hasNew && isFromUser) {
            Set<String> unreadAppIds = new HashSet<>();
            saveUnreadAppIds(unreadAppIds);
        }
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        pref.edit().putBoolean("hasNewApp:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid(), hasNew).apply();
        NotificationCenter.post("hasNewApp");
    }

    /**
     * Reads the per-account hasNewApp flag from the "Common" preferences, defaulting to false.
     */
    public boolean hasNewApp() {
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        return pref.getBoolean("hasNewApp:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid(), false);
    }

    /**
     * Stores the SHA-1 of the password followed by the two fixed strings, under a per-account key.
     * iSamePsw rebuilds the hash in exactly the same way, so both methods must keep the same
     * strings in the same order, or saved passwords stop matching. If SHA-1 is not available,
     * nothing is stored.
     */
    public void setOffLinePassword(String password) {
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String before = "jsafj";
        String end = "201612221640";
        try {
            String str = password + before + end;
            str = Utils.sha1(str);
            pref.edit().putString("offlinepsw:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid(), str).apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the hash with an empty value rather than removing the key, and posts
     * kNewOfflinePassword.
     */
    public void clearOffLinePassword() {
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        pref.edit().putString("offlinepsw:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid(), "").apply();
        NotificationCenter.post("kNewOfflinePassword");

    }

    public String getOfflinePassword() {
        YDAccountInfo ydUserInfo = mDataManager.getYdAccountInfo();

        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        return pref.getString("offlinepsw:" + ydUserInfo.getBuin() + ":" + ydUserInfo.getGid(), "");
    }

    /**
     * Hashes the candidate the same way setOffLinePassword does and compares the result with the
     * stored value. Returns false when the hash differs or SHA-1 is not available.
     */
    public boolean iSamePsw(String password) {
        String before = "jsafj";
        String end = "201612221640";
        String offPsw = getOfflinePassword();
        try {
            String str = password + before + end;
            str = Utils.sha1(str);
            if (str.equals(offPsw)) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The stored value is Base64 of the decimal digits of a millisecond time. For example, 12345
     * is stored as Base64 of "12345". Missing text, or decoded text that is not a number, gives 0.
     */
    public long getLastShowPswTime() {
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String time = pref.getString("lastShowPswTime:" + mDataManager.getYdAccountInfo().getBuin() + ":" +
                mDataManager.getYdAccountInfo().getGid(), "");
        if (StringUtils.isEmptyOrNull(time)) {
            return 0L;
        }
        byte[] decode = android.util.Base64.decode(time.getBytes(), android.util.Base64.NO_WRAP);
        try {
            Long.parseLong(new String(decode, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return 0L;
        }

        return Long.parseLong(new String(decode));
    }

    public void setLastShowPswTime(long time) {
        SharedPreferences pref = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String currentTime = String.valueOf(System.currentTimeMillis());
        // Encoded with NO_WRAP so that the stored string has no line breaks, which matches the
        // decode flag in getLastShowPswTime.
        byte[] encode = android.util.Base64.encode(currentTime.getBytes(), android.util.Base64.NO_WRAP);
        pref.edit().putString("lastShowPswTime:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid(), new String(encode, StandardCharsets.UTF_8)).apply();
    }

    /**
     * Returns a copy of the in-memory list unless forceLocal is set. Otherwise it reads
     * "entAppList:<buin>" from local config, refreshes the field and returns a copy. Any result
     * other than NATIVE_OK returns null, so callers must handle null.
     */
    public List<AppInfo> getAppInfos(boolean forceLocal) {
        if (appInfos != null && !forceLocal) return new ArrayList<>(appInfos);

        String key = "entAppList:" + mDataManager.getYdAccountInfo().getBuin();

        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(key, false);
        if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            appInfos = toAppInfos(result.value);
            return new ArrayList<>(appInfos);
        }
        return null;
    }

    /**
     * Takes the stored list before fetching, so comparisons are made against what was saved
     * locally. On HTTP_OK it checks the html desk app's URL on the main thread, starts the
     * file-assistant session, records new and unread apps, replaces the list and notifies. On any
     * other result it posts the local html app (possibly null) on the main thread and returns
     * null.
     */
    @SuppressWarnings("UnusedReturnValue")
    public List<AppInfo> pullAppInfos() {
        final String key = "entAppList:" + mDataManager.getYdAccountInfo().getBuin();
        final List<AppInfo> localInfos = getAppInfos(true);

        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(key, true);
        if (result.code == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            final List<AppInfo> httpAppInfos = toAppInfos(result.value);
            AppInfo fileAppInfo = UIModel.findAppInfo(httpAppInfos, "sysFileAssistant");
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    AppInfo httpApp = UIModel.findAppInfo(httpAppInfos, "sysHtmlDeskAssistant");
                    AppInfo locApp = UIModel.findAppInfo(localInfos, "sysHtmlDeskAssistant");
                    // When either side lacks the html desk app, the notification is posted with
                    // the fetched app, which may be null. When both have it, the notification is
                    // posted only if the URL changed.
                    if (locApp == null || httpApp == null) {
                        NotificationCenter.post("kNotificationHtmlAppUpdated", httpApp);
                        return;
                    }
                    String locUrl = locApp.getUrl();
                    String httpUrl = httpApp.getUrl();
                    if (!httpUrl.equals(locUrl)) {
                        NotificationCenter.post("kNotificationHtmlAppUpdated", httpApp);
                    }
                }
            });
            if (fileAppInfo != null) {
                pullAppFileSessionInfo(fileAppInfo);
            }
            // Must run before appInfos is replaced, because it compares the locally stored list
            // (localInfos) with the list just fetched.
            compareAppList2(localInfos, httpAppInfos);

            appInfos = httpAppInfos;
            NotificationCenter.post("kNotificationAppInfoListUpdated");
            return appInfos;
        }

        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                Logger.info("unreadsize is" + UIModel.countAppOrHtml());
                AppInfo locApp = UIModel.findAppInfo(localInfos, "sysHtmlDeskAssistant");
                NotificationCenter.post("kNotificationHtmlAppUpdated", locApp);
            }
        });
        return null;
    }

    /**
     * Does nothing unless the app is the file assistant. Otherwise it creates that app's session
     * on the global executor, without waiting for the result.
     */
    private void pullAppFileSessionInfo(AppInfo appInfo) {
        if (!"sysFileAssistant".equals(appInfo.getAppId())) {
            return;
        }
        final String appId = appInfo.getAppId();
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                AppModel.getModelMgr().getSessionModel().createAppSession(appId, null);
            }
        });
    }

    /**
     * An app counts as added when no old app shares its id; if there is no old list, every app
     * counts as added. For example, with unread {a}, added {b} and both enabled, unread becomes
     * {a, b}, and the sizes 1 and 2 differ, so hasNewApp is set. With unread empty and added {b},
     * both sizes are 1 and hasNewApp is left unchanged.
     */
    private void compareAppList2(List<AppInfo> oldAppInfos, List<AppInfo> newAppInfos) {
        Set<String> newAppIds = getNewAppIds();
        Set<String> unreadAppIds = getUnreadAppIds();

        Map<String, Boolean> id2IntroEnabledMap = new HashMap<>();
        final Set<String> resultOfAddedApps = new HashSet<>();

        // 记录更新后各应用是否可见，并找出新增的应用
        for (AppInfo appInfo : newAppInfos) {
            id2IntroEnabledMap.put(appInfo.getAppId(), appInfo.isEnable());

            boolean addedFlag = false;
            if (oldAppInfos != null) {
                for (AppInfo oldAppInfo : oldAppInfos) {
                    if (oldAppInfo.getAppId().equals(appInfo.getAppId())) {
                        addedFlag = true;
                    }
                }
            }
            if (!addedFlag) {
                resultOfAddedApps.add(appInfo.getAppId());
            }
        }

        // On a fresh install nothing is saved, so the first fetched list does not mark every app
        // as new or unread.
        if (isNewInstalled()) {
            return;
        }

        Set<String> unreadApps = unreadAppIds;

        unreadApps.addAll(resultOfAddedApps);
        newAppIds.addAll(resultOfAddedApps);
        saveNewAppIds(newAppIds);

        //所有未读的应用中，如果有可见的，则需要显示小红点
        boolean introEnabledFlag = false;
        // Unread ids that are missing from the new list have no map entry and are skipped, so only
        // apps still present and enabled can trigger the flag.
        for (String appId : unreadApps) {
            if (id2IntroEnabledMap.get(appId) != null) {
                boolean enabled = id2IntroEnabledMap.get(appId);
                if (enabled) {
                    introEnabledFlag = true;
                    break;
                }
            }
        }

        if (introEnabledFlag) {
            if (resultOfAddedApps.size() > 0) {
                if (resultOfAddedApps.size() != unreadApps.size()) {
                    setHasNewApp(true, false);
                }
            }
            //添加有可见功能的未读集合
            saveUnreadAppIds(unreadApps);
        } else {
            setHasNewApp(false, false);
        }
    }

    /**
     * Returns a mutable set. Missing text gives an empty set, and unparsable text is logged and
     * also gives an empty set, with the stored value left as it was.
     */
    public Set<String> getNewAppIds() {
        String newAppIdsStr = aCache.getAsString("newAppIds");
        if (StringUtils.isEmptyOrNull(newAppIdsStr)) {
            return new HashSet<>();
        }
        Set<String> newAppIds;
        try {
            List<String> list = JSON.parseArray(newAppIdsStr, String.class);
            newAppIds = new HashSet<>(list);
        } catch (Exception e) {
            Logger.error(e);
            newAppIds = new HashSet<>();
        }
        return newAppIds;
    }

    /**
     * Every save posts kSaveNewAppNotification with the saved set.
     */
    private void saveNewAppIds(Set<String> newAppIds) {
        aCache.put("newAppIds", JSON.toJSONString(newAppIds));
        NotificationCenter.post("kSaveNewAppNotification", newAppIds);
    }

    /**
     * Same fallback as getNewAppIds, applied to the unread key.
     */
    public Set<String> getUnreadAppIds() {
        String unreadAppIdsStr = aCache.getAsString("unReadAppIds");
        if (StringUtils.isEmptyOrNull(unreadAppIdsStr)) {
            return new HashSet<>();
        }
        Set<String> unreadAppIds;
        try {
            List<String> list = JSON.parseArray(unreadAppIdsStr, String.class);
            unreadAppIds = new HashSet<>(list);
        } catch (Exception e) {
            Logger.error(e);
            unreadAppIds = new HashSet<>();
        }
        return unreadAppIds;
    }

    private void saveUnreadAppIds(Set<String> unreadAppIds) {
        aCache.put("unReadAppIds", JSON.toJSONString(unreadAppIds));
    }

    /**
     * Searches the cached or stored list first, and fetches from the network only when the app is
     * not found there and allowPull is true.
     */
    public AppInfo findAppInfo(String appId, boolean allowPull) {
        AppInfo appInfo = null;
        List<AppInfo> appInfos = getAppInfos(false);
        appInfo = UIModel.findAppInfo(appInfos, appId);
        if (appInfo != null) {
            return appInfo;
        } else if (allowPull) {
            appInfos = pullAppInfos();
            return UIModel.findAppInfo(appInfos, appId);
        }
        return null;
    }

    /**
     * Maps each array element field by field. Numeric and boolean fields that are missing become 0
     * or false through the *Value getters. Unparsable, null or empty input gives an empty list,
     * never null.
     */
    public List<AppInfo> toAppInfos(String value) {
        JSONArray jsonArray = null;
        try {
            jsonArray = JSON.parseArray(value);
        } catch (Exception e) {
            Logger.error(e);
        }
        if (jsonArray == null || jsonArray.size() == 0) {
            return new ArrayList<>();
        }
        List<AppInfo> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject appJsonObject = jsonArray.getJSONObject(i);
            AppInfo appInfo = new AppInfo();
            appInfo.setAppId(appJsonObject.getString("appId"));
            appInfo.setAppName(appJsonObject.getString("appName"));
            appInfo.setAppType(appJsonObject.getIntValue("appType"));
            appInfo.setLogoId(appJsonObject.getString("logoId"));
            appInfo.setSortId(appJsonObject.getIntValue("sortId"));
            appInfo.setSso(appJsonObject.getBooleanValue("isSso"));
            appInfo.setIntroduction(appJsonObject.getString("intro"));
            appInfo.setEnable(appJsonObject.getBooleanValue("enable"));
            appInfo.setEdit(appJsonObject.getBooleanValue("edit"));
            appInfo.setSystem(appJsonObject.getBooleanValue("isSysApp"));
            appInfo.setParam(appJsonObject.getString("param"));
            result.add(appInfo);
        }
        return result;
    }

    /**
     * Returns null when nothing is stored or the stored text cannot be parsed. A parse failure is
     * logged as text.
     */
    public List<AppNotice> getAppNotices() {
        String appListStr = aCache.getAsString(kAppNoticelist);
        if (StringUtils.isEmptyOrNull(appListStr)) {
            return null;
        } else {
            try {
                return JSON.parseArray(appListStr, AppNotice.class);
            } catch (Exception e) {
                aCache.put(kApplist, "[]");
                Logger.error(e.toString());
            }
        }
        return null;
    }
    public void setAppNotices(List<AppNotice> appList) {
        aCache.put(kAppNoticelist, JSON.toJSONString(appList.toArray()));
    }

    /**
     * Reads only the local config. The banner is marked as not coming from the network, and any
     * result other than NATIVE_OK, or a value that parses to null, gives null.
     */
    public Banner getBanner() {
        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg("ydEntAppWorkPanel", false);
        if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            Banner banner = toBanner(result.value);
            if (banner != null) {
                banner.setNetWork(false);
                return banner;
            }
        }

        return null;
    }
    /**
     * 从资源文件中获取对应的字符串
     */
    private void resetRTXName(List<AppInfo> list) {
        // App types 7, 8, 9 and 10 get their names from the string resources ent_group,
        // common_contacts, common_groups and common_department. Type 7 goes through the context
        // and the others through LanguageUtil. Other types and null entries are left alone.
        if (list == null) return;
        for (AppInfo app : list) {
            if(app == null) continue;
            switch (app.getAppType()) {
                case 7:
                    app.setAppName(YDApiClient.INSTANCE.getContext().getString(R.string.ent_group));
                    break;
                case 8:
                    app.setAppName(LanguageUtil.getString(R.string.common_contacts));
                    break;
                case 9:
                    app.setAppName(LanguageUtil.getString(R.string.common_groups));
                    break;
                case 10:
                    app.setAppName(LanguageUtil.getString(R.string.common_department));
                    break;
            }
        }
    }
    /**
     * 根据 分组id 获取对应的应用列表
     */
    public Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> getAppListByGroupId(String groupId) {
        // Reads the group's list from local config only. Any result other than NATIVE_OK is
        // reported as NATIVE_NotExist with a null list.
        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(groupId, false);
        if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            List<AppInfo> infos = toAppInfos(result.value);
            resetRTXName(infos);
            return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_OK, infos);
        } else {
            return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_NotExist,null);
        }
    }

    /**
     * Only the "new" set changes, and it is saved (and the notification posted) only when the id
     * was in it. The unread set is not touched.
     */
    public void setAppReaded(String appId) {
        Set<String> newAppIds = getNewAppIds();
        if (newAppIds.contains(appId)) {
            newAppIds.remove(appId);
            saveNewAppIds(newAppIds);
        }
    }

    /**
     * Always returns at least two positions, padding with 0. For example, [3] gives [3, 0], a
     * missing value gives [0, 0], and extra entries are kept.
     */
    public List<Integer> getStickerLastPositions() {
        List<Integer> positions = null;
        try {
            positions = JSON.parseArray(aCache.getAsString("kStickerLastPositions"), Integer.class);
        } catch (Exception e) {
            aCache.put("kStickerLastPositions", "[0,0]");
            Logger.error(e);
        }

        if (positions == null) {
            positions = new ArrayList<>();
        }

        for (int i = positions.size(); i < 2; i++) {
            positions.add(0);
        }

        return positions;
    }

    public boolean saveStickerLastPositions(List<Integer> positions) {
        // List.toString produces text like "[1, 2]", which getStickerLastPositions can parse back
        // as a JSON array.
        aCache.put("kStickerLastPositions", positions.toString());
        return false;
    }

    /**
     * Elements for which StickerInfo's init returns null are dropped. The loaded list becomes the
     * cached instance that later calls return.
     */
    public List<StickerInfo> getCustomSticker() {
        if (customSticker != null) {
            return customSticker;
        }

        JSONArray arr = null;
        try {
            arr = JSON.parseArray(aCache.getAsString("kCustomSticker"));
        } catch (Exception e) {
            aCache.put("kCustomSticker", "[]");
            Logger.error(e);
        }


        List<StickerInfo> stickerInfos = new ArrayList<>();
        if (arr != null)
            for (int i = 0; i < arr.size(); i++) {
                StickerInfo info = StickerInfo.Companion.init(arr.getJSONObject(i));
                if (info != null) {
                    stickerInfos.add(info);
                }
            }

        customSticker = stickerInfos;

        return stickerInfos;
    }


    /**
     * Synchronized on this, so overlapping saves do not interleave. The private overload returns
     * true on every path, so the cached list is updated every time.
     */
    public synchronized boolean saveCustomSticker(List<StickerInfo> stickerInfos) {
        JSONArray jsonArray = stickerInfoToJsonArray(stickerInfos);
        if (saveCustomSticker(jsonArray)) {
            customSticker = stickerInfos;
            return true;
        }
        return false;
    }

    /**
     * Removes from the caller's list every sticker whose toJSONObject is null, stepping i back so
     * the element that shifts into the freed slot is still checked. For example, in [A, B, C] with
     * B failing, B is removed at i = 1, i returns to 0, and C is handled at i = 1. This keeps the
     * cached list and the stored array the same length.
     */
    private JSONArray stickerInfoToJsonArray(List<StickerInfo> stickerInfos) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < stickerInfos.size(); i++) {
            JSONObject jsonObject = stickerInfos.get(i).toJSONObject();
            if (jsonObject != null) {
                arr.add(jsonObject);
                continue;
            }
            stickerInfos.remove(i);
            i--;
        }
        return arr;
    }

    private boolean saveCustomSticker(JSONArray arr) {
        aCache.put("kCustomSticker", arr.toJSONString());
        return true;
    }

    public void setPhoneIdentify(boolean isOn) {
        // Stored as "true" or "false", and isOpenPhoneIdentify treats any other stored value as
        // off.
        aCache.put(kPhoneIdentify, isOn ? "true" : "false");
    }

    public boolean isOpenPhoneIdentify() {
        return "true".equals(aCache.getAsString(kPhoneIdentify));
    }

    public void viewPhoneIdentify() {
        // Stored in the LaunchInfo preferences rather than in aCache, as a one-way true flag.
        SharedPreferences commonCfg = YDApiClient.INSTANCE.getContext().getSharedPreferences("LaunchInfo",Context.MODE_PRIVATE);
        commonCfg.edit().putBoolean("ViewPhoneIdentify", true).apply();
    }

    /**
     * Missing or non-numeric text gives 0.
     */
    public int getPhoneIdentifyFloatY() {
        int y = 0;
        try {
            y = Integer.parseInt(aCache.getAsString(kPhoneIdentifyFloatY));
        } catch (Exception ignored) {
        }
        return y;
    }

    public void setPhoneIdentifyFloatY(int y) {
        aCache.put(kPhoneIdentifyFloatY, "" + y);
    }

    /**
     * A null location is ignored, leaving the previous value in place.
     */
    public void saveLastLocation(LatLng latLng) {
        if (latLng == null) return;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lat", latLng.latitude);
        jsonObject.put("lng", latLng.longitude);
        aCache.put(kLastLocation, jsonObject.toJSONString());
    }

    /**
     * Returns null when nothing is stored or parsing fails. Fields that are absent read as 0.0
     * through getDoubleValue.
     */
    public LatLng getLastLocation() {
        try {
            String value = aCache.getAsString(kLastLocation);
            if (value == null) return null;
            JSONObject jsonObject = JSON.parseObject(value);
            return new LatLng(jsonObject.getDoubleValue("lat"), jsonObject.getDoubleValue("lng"));
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Makes the key per account from buin and gid, so each account keeps its own sticky map.
     */
    private String getStickySessionKey() {
        return "sticky_session:" + mDataManager.getYdAccountInfo().getBuin() + ":" + mDataManager.getYdAccountInfo().getGid();
    }

    /**
     * Loads from local config if needed, but never from the network. Returns 0 when the map is not
     * loaded or the session is absent, which is how isStickySession tells non-sticky sessions
     * apart.
     */
    public long getStickySessionTime(String sessionId) {
        getStickySessions(false);

        try {
            lock.lock();
            if (stickySessions != null) {
                return stickySessions.getLongValue(sessionId);
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    public boolean isStickySession(String sessionId) {
        return getStickySessionTime(sessionId) > 0;
    }

    /**
     * Copies the map into a new HashMap while holding the lock, so callers can use the result
     * without the lock.
     */
    public Map<String, Long> getStickyMap() {
        getStickySessions(false);

        Map<String, Long> map = new HashMap<>();
        try {
            lock.lock();
            Utils.jsonObjectToMap(stickySessions, map);
        } finally {
            lock.unlock();
        }

        return map;
    }

    /**
     * Loads from local config under the lock the first time. When the map is still null and must
     * is true, it fetches from the network. Returns the shared object, not a copy.
     */
    public JSONObject getStickySessions(boolean must) {
        if (stickySessions == null) {
            try {
                lock.lock();
                CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(getStickySessionKey(), false);
                if (result.code == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                    if (result.value != null) {
                        stickySessions = JSON.parseObject(result.value);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        if (stickySessions == null && must) {
            pullStickySessions();
        }

        return stickySessions;
    }

    /**
     * On HTTP_OK, replaces the map when the value is non-null and posts the update notification
     * either way. On any other result the field is left as it was and returned, possibly null.
     */
    public JSONObject pullStickySessions() {
        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(getStickySessionKey(), true);
        if (result.code == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            if (result.value != null) {
                try {
                    lock.lock();
                    stickySessions = JSON.parseObject(result.value);
                } finally {
                    lock.unlock();
                }
            }
            NotificationCenter.post("STICKY_SESSION_UPDATE_NOTIFICATION");
        }
        return stickySessions;
    }

    /**
     * Loads with must = true first, so the change is applied to the full map rather than to an
     * empty one. The new time is max(stickyTime + 1, now). For example, with stickyTime 5000 and
     * now 3000 it is 5001, and with now 9000 it is 9000, so it is always later than stickyTime.
     */
    public boolean updateStickySessions(String sessionId, boolean on, long stickyTime) {
        getStickySessions(true);

        String value = null;
        try {
            lock.lock();
            if (stickySessions == null) {
                stickySessions = new JSONObject();
            }
            if (on) {
                long now = System.currentTimeMillis();
                stickySessions.put(sessionId, Math.max(stickyTime + 1, now));
            } else {
                stickySessions.remove(sessionId);
            }
            value = stickySessions.toJSONString();
        } finally {
            lock.unlock();
        }

        if (value == null) {
            return false;
        }

        // The update notification is posted even when saving fails, and the result of the save is
        // returned.
        boolean isSuc = mDataManager.getCommonConfigManager().setCommonCfgWith(getStickySessionKey(), value, Long.valueOf(mDataManager.getYdAccountInfo().getGid()));
        NotificationCenter.post("STICKY_SESSION_UPDATE_NOTIFICATION");
        return isSuc;
    }

    /**
     * Returns 0 when the value is missing or cannot be parsed.
     */
    public long getMaxReceiptEventId() {
        try {
            String value = aCache.getAsString("kMaxReceiptEventId");
            return Long.parseLong(value);
        } catch (Exception e) {

        }
        return 0L;
    }

    public void setMaxReceiptEventId(long eventId) {
        aCache.put("kMaxReceiptEventId", "" + eventId);
    }

    private String getAnnouncementKey(final String teamId) {
        return "announcement:" + teamId;
    }

    /**
     * Saves the title and content together with the author's gid and the current time, with the
     * team id as the owner. getAnnouncement reads this same structure back.
     */
    public boolean setAnnouncement(String teamId, String title, String content) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", title);
        jsonObject.put("content", content);
        jsonObject.put("gid", mDataManager.getYdAccountInfo().getGid());
        jsonObject.put("time", System.currentTimeMillis());
        return mDataManager.getCommonConfigManager().setCommonCfgWith(getAnnouncementKey(teamId), jsonObject.toJSONString(), teamId);
    }

    /**
     * With must, only HTTP_OK or HTTP_VersionNotChange results go on to parsing, and any other
     * result returns null. Without must, whatever value the read returned is parsed. A value that
     * parses to null gives null.
     */
    public AnnouncementInfo getAnnouncement(String teamId, boolean must) {
        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(getAnnouncementKey(teamId), must);
        if (must && (result.code != CommonConfigResult.KeyCommonResult.HTTP_OK && result.code != CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange)) {
            return null;
        }

        JSONObject jsonObject = JSON.parseObject(result.value);
        AnnouncementInfo info = null;
        if (jsonObject != null) {
            info = new AnnouncementInfo(jsonObject.getString("title"), jsonObject.getString("content"), jsonObject.getLongValue("gid"), jsonObject.getLongValue("time"));
        }
        return info;
    }

    /**
     * Always asks the network. Results other than HTTP_OK or HTTP_VersionNotChange give an empty
     * list.
     */
    public List<Long> getAnnouncementModifier(String teamId) {
        String key = "announcementModifiers:" + teamId;

        CommonConfigResult result = mDataManager.getCommonConfigManager().getCommonCfg(key, true);
        if (result.code == CommonConfigResult.KeyCommonResult.HTTP_OK || result.code == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
            return toGids(result.value);
        }
        return new ArrayList<>();
    }

    /**
     * The value must be a JSON object with a "gids" array. Otherwise the chained calls throw,
     * because nothing here checks for null.
     */
    private List<Long> toGids(String value) {

        List<Long> gids = new ArrayList<>();
        JSONArray gidsJsonArray = JSON.parseObject(value).getJSONArray("gids");
        for (int j = 0; j < gidsJsonArray.size(); j++) {
            gids.add(gidsJsonArray.getLong(j));
        }
        return gids;
    }
}
